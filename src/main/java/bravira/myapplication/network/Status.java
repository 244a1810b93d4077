package bravira.myapplication.network;

/**
 * State of a NetworkLiveData request.
 */
public enum Status {
    LOADING,
    SUCCESS,
    ERROR
}
