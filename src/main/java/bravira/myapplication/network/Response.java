/*
 * Generic envelope of every backend reply: a status flag, an error code and message, and data that
 * depends on the endpoint.
 */
package bravira.myapplication.network;

public class Response<Data> {
    public boolean status;
    public int errorCode;
    public String errorMessage;
    public Data data;
}
