/*
 * Lets an implementer write its own body bytes into a supplied DataOutputStream.
 */
package com.solnevel.framework.volley;

import java.io.DataOutputStream;
import java.io.IOException;

public interface IUploadMulti {
	void writeMutiBody(DataOutputStream outputStream) throws IOException;
}
