/*
 * Result of block and unblock calls, kept as a raw Gson JsonObject instead of a typed class.
 */
package bravira.myapplication.network;

import com.google.gson.JsonObject;

public class BlockUserResponse {
    public JsonObject result;
}
