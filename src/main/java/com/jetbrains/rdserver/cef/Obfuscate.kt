package com.jetbrains.rdserver.cef

/** Marks a class whose names the release build obfuscates. */
annotation class Obfuscate
