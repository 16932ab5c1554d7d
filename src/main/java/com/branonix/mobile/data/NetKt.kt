package com.branonix.mobile.data

const val PC_HOST = "branonix.pc"

fun pcUrl(path: String): String = "http://$PC_HOST" + path
