/*
 * Data payload for endpoints that answer with a single boolean named result.
 */
package bravira.myapplication.network;

public class SimplyResult {
    public boolean result;
}
