/*
 * Declares an empty package-private abstract class with no fields or methods.
 */
package com.sydelio.weatherroute;

abstract class AbstractBase {
}
