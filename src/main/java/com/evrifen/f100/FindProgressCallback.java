package com.evrifen.f100;

import java.io.File;

/**
* Progress callback for communicating find progress
*/
interface FindProgressCallback {

    /**
     * Provide feedback to the find's owner on the find's status.
     *
     * @param search  Current search type
     * @param file    File currently being tested
     * @param current Position in list of being currently tested
     * @param total   Total potential tests
     * @return Does the search continue?
     */

    public boolean reportProgress(FindFilter search,
                                  File file, long current, long total);
}
