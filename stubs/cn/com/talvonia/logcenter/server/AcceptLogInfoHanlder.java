/*
 * Part of the log center server stand-in: stores every record of "logdata", appended to a file per "appid".
 */
package cn.com.talvonia.logcenter.server;

import cn.com.jdls.foundation.service.sctp.CommandHandleResult;
import cn.com.talvonia.foundation.logcenter.sctp.AbstractCommandHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;

public class AcceptLogInfoHanlder extends AbstractCommandHandler {

	private File folder;

	public AcceptLogInfoHanlder(String folder) {
		this.folder = new File(folder);
		this.folder.mkdirs();
	}

	public synchronized CommandHandleResult handle(String commandType, byte[] requestData) {
		HashMap request = LogCenterServer.request(requestData);
		List logdata = (List) request.get("logdata");
		File file = new File(folder, new StringBuffer().append(request.get("appid")).append(".log").toString());
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			try {
				for (int i = 0; i < logdata.size(); i++) {
					writer.write(new StringBuffer().append(logdata.get(i)).append("\n").toString());
				}
			} finally {
				writer.close();
			}
		} catch (IOException exp) {
			return LogCenterServer.failure(new StringBuffer().append("cannot store records: ").append(exp).toString());
		}
		System.out.println(new StringBuffer().append("appid ").append(request.get("appid")).append(": took ")
				.append(logdata.size()).append(" records into ").append(file.getPath()).toString());
		return LogCenterServer.success();
	}
}
