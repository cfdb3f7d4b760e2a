package com.ralmezo.comm;

import java.io.ByteArrayOutputStream;

// the link to the box: sends one packet, collects its answer; returns Commbox.COMM_*
public interface XTConnectorProtocol {
	/**
	 * Reply bytes are appended to receivedData, which may already hold a partial reply when
	 * COMM_TIMEOUT is returned.
	 */
	int sendReceiveData(DataArray writeData, int waitForSeconds, ByteArrayOutputStream receivedData);
}
