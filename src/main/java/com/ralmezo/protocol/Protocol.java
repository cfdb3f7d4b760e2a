/*
 * Declares what a bus protocol gives Commbox: a numeric parameter, packing a payload into a Frame
 * and unpacking one, entering and leaving the system, and a diagnostic filter.
 */
package com.ralmezo.protocol;

import com.ralmezo.comm.DataArray;
import com.ralmezo.comm.Frame;

public interface Protocol {
	void setParameter(int parameter);

	int getParameter();

	Frame pack(DataArray dataArray);

	void unpack(Frame frame);

	Frame enterSystem() throws InterruptedException;

	boolean setDiagFilter(Short diagId) throws InterruptedException;

	boolean unSetDiagFilter() throws InterruptedException;

	void quitSystem();

	short getProtocolType();
}
