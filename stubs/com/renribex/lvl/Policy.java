// Stand-in for the licensing library's Policy: only what this app calls.
package com.renribex.lvl;

/**
 * Takes the licence server's responses.
 */
public interface Policy {
    int NOT_LICENSED = 1;
    int RETRY = 2;

    void processServerResponse(int response);
}
