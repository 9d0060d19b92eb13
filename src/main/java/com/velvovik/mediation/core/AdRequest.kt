/*
 * Empty marker type that the request interfaces and BaseAdRequest extend.
 */
package com.velvovik.mediation.core

interface AdRequest
