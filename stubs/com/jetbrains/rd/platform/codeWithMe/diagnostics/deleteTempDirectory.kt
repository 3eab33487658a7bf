// Stand-in for the platform's removal of a temporary file or folder.
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import java.nio.file.Path

fun deleteTempDirectory(path: Path) = path.toFile().deleteRecursively()
