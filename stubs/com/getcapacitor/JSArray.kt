/* Stand-in for com.getcapacitor.JSArray (see Bridge.kt). */
package com.getcapacitor

import org.json.JSONArray

class JSArray : JSONArray {
    constructor() : super()
    constructor(json: String) : super(json)
}
