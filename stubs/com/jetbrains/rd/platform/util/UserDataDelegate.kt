// Stand-in for the platform's userData() delegate: a property stored in the holder's user data under its own key.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun <T> userData(): ReadWriteProperty<UserDataHolder, T?> = object : ReadWriteProperty<UserDataHolder, T?> {
  private val key = Key.create<T>("userData")
  override fun getValue(thisRef: UserDataHolder, property: KProperty<*>): T? = thisRef.getUserData(key)
  override fun setValue(thisRef: UserDataHolder, property: KProperty<*>, value: T?) = thisRef.putUserData(key, value)
}
