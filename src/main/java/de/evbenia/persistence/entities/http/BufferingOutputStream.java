package de.evbenia.persistence.entities.http;

import de.evbenia.core.I18NKeys;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.persistence.entities.Resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;

/**
 * This buffered output stream extends {@link ByteArrayOutputStream} and supports HttpEntity.
 * The data is kept in memory and dumped in chunks by {@link #writeTo(OutputStream)};
 * closing the stream sends the content via the host's resource manager.
 *
 */
public class BufferingOutputStream extends ByteArrayOutputStream {

	private static final int BUFFER_SIZE = 16 *1024; //recommended transmission chunk size. We try with 16k...
	
    private final Log log = LogFactory.getLog("FileTransferProcess");
    
	private final Resource resource;
	private boolean closed = false;

	public BufferingOutputStream(Resource resource) {
		super();
		this.resource = resource;
	}
	
	@Override
	public synchronized void reset() {
		closed = false;
		super.reset();
	}
	
	/**
	 * Do not access before closing or all data if flushed.
	 * The regular spelling for this is {@link #toByteArray()} but there an extra copy of content is created
	 * which will cause doubling the mem usage, which is just horrible for MB-sized files.
	 * This array has always at least as many data as usable and contains bytes.
	 */
	public byte[] getBytes() {
		return buf;
	}
	/**
	 * Closes the stream and sends the content via the host's resource manager (only once).
	 * <br>
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IOException {
		if (! closed) {
			resource.host.manager.sendContent(resource);
		}
		closed = true;
	}
	
	/**
	 * Streams the content to the output stream
	 * @param out
	 * @throws IOException
	 */
	@Override
	public synchronized void writeTo(OutputStream out) throws IOException {
		if (out == null) {
			return;
		}
		
		StringBuilder msg = new StringBuilder();
		int offset = 0;

		long start = 0;
		if (log.isDebugEnabled()) {
			msg.append("  upload " + resource);
			start = new Date().getTime();
		}
		
		/**** progress indication setup */
		Task task = ExecutionEngine.getActualTask();
		String postfix = null;
		int steps = count / BUFFER_SIZE + 1;
		II18nMsg taskMsg = null;   //start message for upload
		if (task != null) {
			taskMsg = task.msg;
			task.startProgressTask(null, steps);
		}
		try {		
			/**** process transfer */

			byte[] buffer;
			int stepCount = 0, lastPercent = -1, curPercent;
			int btw;
			while (offset < count) {
			   btw = Math.min(BUFFER_SIZE, count - offset); // bytes to write: minimum of probably remaining bytes or BUFFER_SIZE
			   buffer = new byte[btw];
               System.arraycopy(buf, offset, buffer, 0, btw); // block copy of the next chunk
			   out.write(buffer);

			   if (task != null) {
				   stepCount++;
				   curPercent = (int)(100 * stepCount / (double)steps);
				   if (curPercent != lastPercent) {
					   lastPercent = curPercent;
					   if (lastPercent <= 100) {
						   String txt = offset/1000 +"kB, " + curPercent;
						   task.setMsg(new I18NMessage(I18NKeys.stepText, new Object[]{taskMsg, txt, postfix}));
					   }
				   }
			   }

			   offset += btw;
			}

			/* end process transfer */

			if (log.isDebugEnabled()) {
				if (steps > 1) {
					msg.append(" (" + steps + " steps)");
				}
				msg.append(" in " + (new Date().getTime() - start) + " ms." + StringUtil.CRLF);
			}

		} finally {
			out.close();
			if (task != null) {
				task.finishProgress();
			}
			if (log.isDebugEnabled()) {
				log.debug(msg.toString());
			}
		}
	}
	
	/**
	 * This returns a cached HttpEntity wrapper for this output stream's buffer.
	 * <br>
	 */
	HttpEntity httpEntity;
	public HttpEntity getHttpEntity() {
	     if (httpEntity == null) {
		   httpEntity = new MyHttpEntity();
	     }
	     return httpEntity;
	}
    public class MyHttpEntity extends AbstractHttpEntity {

		@Override
		public boolean isRepeatable() {
			return true;
		}

		@Override
		public long getContentLength() {
			return count;
		}

		@Override
		public InputStream getContent() {
			return new ByteArrayInputStream(Arrays.copyOf(buf, count));
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			if (out == null) {
				throw new IllegalArgumentException("Output stream may not be null");
			}
	        BufferingOutputStream.this.writeTo(out); // simply delegate...
	
		}
		
		@Override
		public boolean isStreaming() {
			return false;
		}
       
    }

	/**
	 * Looks if this buffer contains same bytes as in argument IS
	 */
	public boolean checkSameBytes(BufferingInputStream bis) {
		int length = bis.buffer.length;
		if (count != length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (bis.buffer[i] != buf[i]) {
				return false;
			}
		}
		return true;
	}

}
