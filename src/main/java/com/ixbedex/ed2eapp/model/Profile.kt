/*
 * Holds a mutable nullable title and an Int image value.
 */
package com.ixbedex.ed2eapp.model

class Profile(var title: String?, var image: Int)
