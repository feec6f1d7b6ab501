/*
 * Stand-in for the Niagara API (javax.baja): only what the bridge and the station stand-in call.
 */
package javax.baja.sys;

/** The calling context of an operation; the stand-in carries nothing. */
public class Context
{
}
