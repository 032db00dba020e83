/*
 * Outcome of a verification post: status 0, another status code, or no usable reply.
 */
package com.belbemex.gomoresdk;

interface StaminaCallback
{
    void onSuccess();
    void onError(int errorCode);
    void onFailure();
}
