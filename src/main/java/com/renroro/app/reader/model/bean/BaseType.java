/*
 * Gson fills these fields from the server's JSON answer.
 */
package com.renroro.app.reader.model.bean;

/**
 * The server's common answer: ret "0000" is success, "0001" not enough money.
 */
public class BaseType {
	public String ret;
	public String msg;
}
