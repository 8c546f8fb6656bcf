package com.draritia.pppbase;

import java.util.HashMap;

/**
 * Values held for the session that override the app's service settings. Nothing fills it in this
 * build; the index download clears it (AppState.serviceOverride) before it starts.
 */
class ServiceOverride extends HashMap<String, String>
{
}
