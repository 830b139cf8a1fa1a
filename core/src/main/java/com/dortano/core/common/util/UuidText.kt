package com.dortano.core.common.util

import kotlin.uuid.Uuid

/** This text as a uuid; throws IllegalArgumentException when malformed. */
fun String.toUuid(): Uuid = UuidParser.parse(this)
