/*
 * Phases of a call, including the ERROR states; Call keeps an end reason only for ENDED.
 */
package app.callflow.state;

public enum CallState
{
    IDLE, 
    CONNECTING, 
    ACTIVE, 
    ENDED, 
    NEEDS_PAIRING, 
    ERROR_MISSING_KEY, 
    ERROR_MIC_DENIED, 
    ERROR_NETWORK;
}
