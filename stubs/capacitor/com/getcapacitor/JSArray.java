// Stand-in for the Capacitor bridge (the program that loads this plugin): see Bridge.java beside it.
package com.getcapacitor;

import org.json.JSONArray;

/** A JSON array handed to a plugin by the web app. */
public class JSArray extends JSONArray {
}
