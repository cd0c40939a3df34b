package com.melririx.rogue;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * The cookie store that all RogueHttpClient requests share; httpclient's own store does the work.
 */
public class RogueCookieStore extends BasicCookieStore {
}
