/*
 * Declares a callback that receives a built ClientHttpRequest.
 */
package com.torlafen.gorequest;

public interface GenerateNewCaseInterface {
    public void GeneratedPost(ClientHttpRequest restIn);
}
