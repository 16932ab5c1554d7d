package com.branonix.mobile.data

import org.json.JSONObject

data class Hit(val a: Address, val ping: JSONObject)
