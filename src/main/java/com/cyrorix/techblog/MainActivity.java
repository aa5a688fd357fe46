package com.cyrorix.techblog;

/**
 * The techblog copies run in the film app: their MainActivity is the film one.
 */
public class MainActivity extends com.cyrorix.film.MainActivity {
}
