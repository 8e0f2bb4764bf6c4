package com.evrifen.f100;

/**
* Interface defining a simple factory for creating FindFilter objects
*/
interface FindFilterFactory {

    /**
     * Constructs an FindFilter for the object type this FindFilterFactory works
     *
     * @return New FindFilter object
     */

    public FindFilter createFindFilter();
}
