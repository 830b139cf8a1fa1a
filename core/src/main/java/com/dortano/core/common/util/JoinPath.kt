package com.dortano.core.common.util

import kotlinx.io.files.Path

/** This folder's descendant reached through [segments], one folder or file name each. */
fun Path.joinPath(vararg segments: String): Path = segments.fold(this) { dir, name -> Path(dir, name) }
