/*
 * Pairs an address with the JSON reply its ping returned.
 */
package com.branonix.mobile.data

import org.json.JSONObject

data class Hit(val address: Address, val ping: JSONObject)
