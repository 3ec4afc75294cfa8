/*
 * Contract for objects that offer a discard action and a confirm action.
 */
package common.utils;

public interface DiscardConfirmable {

	public void discard();
	public void confirm();
}
