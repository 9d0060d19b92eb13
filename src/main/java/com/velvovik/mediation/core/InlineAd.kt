package com.velvovik.mediation.core

/** Marks an ad that shows inside a layout, never on its own screen. */
interface InlineAd
