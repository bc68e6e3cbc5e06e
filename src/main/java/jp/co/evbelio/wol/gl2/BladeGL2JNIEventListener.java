/*
 * Declares one callback that hands back a result string.
 */
package jp.co.evbelio.wol.gl2;

public interface BladeGL2JNIEventListener {

	public void OnResultCallback( String result );
}
