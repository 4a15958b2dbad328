package com.brivodex.tv.ui

import androidx.compose.ui.graphics.ImageBitmap

/** The images the board draws. */
internal class Art(
    val panEmpty: ImageBitmap,
    val pancake: List<ImageBitmap>,
    val honey: List<ImageBitmap>,
    val bears: List<ImageBitmap>,
    val winners: List<ImageBitmap>,
    val loosePancake: ImageBitmap,
    val honeyPour: ImageBitmap,
)
