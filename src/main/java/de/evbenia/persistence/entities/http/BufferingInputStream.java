package de.evbenia.persistence.entities.http;

import de.evbenia.core.I18NKeys;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.persistence.entities.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.ConnectionClosedException;

/**
 *  This InputStream feeds a bytebuffer array fully filled by {@link #fill(InputStream, int)} and returned by {@link #getBuffer()}.<br>
 *  The input stream given has to be read completely and is closed by filler.<br>
 */
public class BufferingInputStream extends InputStream {

    private final Log log = LogFactory.getLog("FileTransferProcess");
    
	public static final int BUFFER_SIZE = 16 *1024; //recommended transmission chunk size. We try with 16k...
	byte[] buffer;  // full scratch buffer
	private int pos; //reset counter

	private Resource res; //for logging
	
	public BufferingInputStream(Resource res) {
		this.res = res;
	}
	
	/**
	 * Fills the buffer from the given stream.
	 * The buffer is allocated with the byte size announced by the response (the content length may be 0);
	 * an unknown size (below 0) reads the stream to its end.
	 * <br/><br/>If the given stream is NULL, an empty stream is buffered.
	 * <br/><br/>The given input stream is closed here.
	 * It returns an (empty) data buffer anyway. If a DataInputStream is needed, DataInputStream(getBuffer() is used by client.
	 * 
	 * @param maxFileSize Maximum expected size of new buffer's data.
	 */
	public BufferingInputStream fill(InputStream is, int maxFileSize) throws IOException {
		 
		StringBuilder msg = new StringBuilder();
		boolean unknownSize = maxFileSize < 0 && is != null; // length not announced: the buffer grows until the stream ends
		if (maxFileSize < 0 || is == null) {
			maxFileSize = 0;
		}
		
		buffer = new byte[maxFileSize];  // full scratch buffer
		int offset = 0;

		long start = 0;
		if (log.isDebugEnabled()) {
			msg.append("  download " + res);
			start = new Date().getTime();
		}
		
		/**** progress indication setup */
		Task task = ExecutionEngine.getActualTask();
		String postfix = null;
		int steps = maxFileSize / BUFFER_SIZE + 1;
		II18nMsg taskMsg = null;   //task's original message
		if (task != null) {
			taskMsg = task.msg;
			task.startProgressTask(null, steps);
		}
		
		try {
		
		if (is != null) {
			
			/**** process transfer */
			
			 int btw, br;
			 int stepCount = 0, lastPercent = -1, curPercent;
			   while (offset < maxFileSize || unknownSize) {
				  if (offset == buffer.length) { // unknown size only
					  buffer = Arrays.copyOf(buffer, Math.max(2 * offset, BUFFER_SIZE));
				  }
				  btw = Math.min(BUFFER_SIZE, buffer.length - offset); // bytes to read: minimum of probably remaining bytes or BUFFER_SIZE
				  br = is.read(buffer, offset, btw);
			      if (br < 0) {
			    	  break;
			      }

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
			      offset += br;
			   }
			   if (unknownSize) {
				   buffer = Arrays.copyOf(buffer, offset);
			   }
			   
			  if (offset < maxFileSize) {  // still unfilled, so error if less given.. (shouldnt happen)
				  throw new ConnectionClosedException("Could not fetch full file content from server (expected: "
						                         + maxFileSize +" bytes; received: "+ offset  +" bytes." );
			  }
			
			  /* end process transfer */
			  
			  
			  if (log.isDebugEnabled()) {
				  if (steps > 1) {
					  msg.append(" (" + steps + " steps)");
				  }
			      msg.append(" in " + (new Date().getTime() - start) + " ms." + StringUtil.CRLF);
			  }
		      
		}
		
		} catch (Exception e) {
			msg.append(e);
			if (e instanceof IOException) {
				throw (IOException)e;
			} else {
				throw new IOException("Problem downloading " + res, e);
			}
		} finally {
			if (task != null) {
				task.finishProgress();
			}
			if (is != null) is.close();
			if (log.isDebugEnabled()) {
				log.debug(msg.toString());
			}
		}
		
		return this;
	}
	
	public byte[] getBuffer() {
		return buffer;
	}
	
	/** -------------------------------------------------------------------------
	 *  
	 *          InputStream contract 
	 *  
	 * ------------------------------------------------------------------------- */
	 
	@Override
	public int available() {
		return buffer.length - pos;
	}
	
    public void close() {
    	// NOP.
    	// for the record: we will not mark this stream as closed, e.g. reset() to work on multiple reads
    }
	
    /** Returns -1 on eof or empty stream */
	public int read() {
		if (available() > 0) {
			int b = buffer[pos++];
			if (b < 0) {
				b += 256; // convert to unsigned byte value
			}
			return b;
		} else {
			return -1;
		}
	}

	/**  jdk may call this multiple times... */
	public int read(byte[] b, int off, int len) {
		if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		}
		int length = Math.min(len, available());
		if (length <= 0) {
			return -1;
		}
		System.arraycopy(buffer, pos, b, off, length);
		pos += length;
		return length;
	}
    
	/**
	 * Set read pointer to pos 0
	 */
	public synchronized void reset() {
		pos = 0;
	}
}
