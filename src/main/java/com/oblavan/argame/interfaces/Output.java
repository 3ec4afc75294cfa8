/*
 * Output whose Log method discards every message it is given.
 */
package com.oblavan.argame.interfaces;

public class Output {
	public Output() {
		
	}
	
	public void Log(String msg){
	}
}
