/*
 * Lets Gson rebuild stored JSON as a list of string-keyed maps.
 */
package com.md.notebook;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

class NoteListTypeToken extends TypeToken<ArrayList<HashMap<String, Object>>> {}
