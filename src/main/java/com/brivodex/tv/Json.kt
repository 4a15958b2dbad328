package com.brivodex.tv

import kotlinx.serialization.json.Json

/** The JSON of server messages and engine positions; keys the client does not know are skipped. */
val json = Json { ignoreUnknownKeys = true }
