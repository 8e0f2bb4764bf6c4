package com.evrifen.f100;

import java.io.File;

/**
 * Interface defining an abstract file finds criterion
 */
interface FindFilter {

    /**
     * Use the given filter criterion to perform a find
     *
     * @param file     File to test
     * @param callback Callback that allows the FindFilter to report progress back
     * @return Does the file pass a specific filter criterion?
     */
    public abstract boolean accept(File file,
                                   FindProgressCallback callback);
}
