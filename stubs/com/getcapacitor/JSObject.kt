/* Stand-in for com.getcapacitor.JSObject (see Bridge.kt). */
package com.getcapacitor

import org.json.JSONObject

class JSObject : JSONObject {
    constructor() : super()
    constructor(json: String) : super(json)
}
