/*
 * Holds a run of bytes from a byte array, a file or a readable channel and copies it out in chunks
 * to a ByteBuffer or a writable channel. Each instance carries a ByteDataType that does the
 * reading for its source, and from/to bound the range. toRewindable turns a one-pass channel into
 * a temp file so it can be read again. Shared static state is a per-thread chunk buffer, a
 * path-keyed map behind wrap(Path) and a lock used for temp file naming.
 */
package org.brivefen.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class ByteData {
	private static final byte[] BYTES = new byte[0x1];
	
	/**
	 * Uses the brivefen.nioserver.cache setting, else java.io.tmpdir, else a Cache folder under
	 * the working directory, each looked up by Env.getEnv.
	 */
	static final String CACHE_LOC = Env.getEnv("brivefen.nioserver.cache", Env.getEnv("java.io.tmpdir", "."+ Utils.FILESYS_SEPARATOR + "Cache" + Utils.FILESYS_SEPARATOR));

	/**
	 * One ByteData per thread whose array getChunkData hands out again, so channel reads do not
	 * allocate a buffer per chunk.
	 */
	static final Threadlocal<ByteData> chunkCache = new Threadlocal<>();
	
	/**
	 * Held while createTempFile picks a free name and creates the file, so two threads cannot pick
	 * the same path.
	 */
	static final ALock tempFileLock = Utils.getLock();
	
	byte[] data;
	
	Path file;
	
	long to;
	long from;
	
	ReadableByteChannel rchannel;
	
	ByteDataType type;
	
	boolean deleteAfter = false;
	
	/**
	 * Zero, the default of a new byte array element; reset fills buffers with it.
	 */
	private static final byte INIT_VAL = BYTES[0];
	
	/**
	 * wrap(Path) returns the same instance for one absolute path, so every holder sees its from,
	 * to and deleteAfter.
	 */
	static final Map<String, ByteData> fileMap = Utils.newMap();
	
	/**
	 * len is only recorded as to and becomes length(); reading stops when the channel gives no
	 * more bytes.
	 */
	public ByteData(ReadableByteChannel rchannel, long len) {
		this.rchannel = rchannel;
		data = null;
		file = null;
		to = len;
		from = 0;
		this.type = ByteDataType.channel;
	}
	
	public ByteData(byte[] array){
		this.data = array;
		this.file = null;
		this.to = array.length;
		this.from = 0;
		this.rchannel = null;
		this.type = ByteDataType.arr;
	}
	
	/**
	 * A range outside 0 <= from <= to <= array.length throws; for example, from 2 and to 12 on a
	 * 10-byte array fails.
	 */
	public ByteData(byte[] array, long from, long to){
		this.data = array;
		this.file = null;
		this.to = to;
		this.from = from;
		this.rchannel = null;
		this.type = ByteDataType.arr;
		if(to<from || to>array.length ||from<0) {
			throw new IllegalArgumentException("Invalid from("+from+")/to("+to+") index specified ");
		}
	}
	
	/**
	 * A missing file gets to = 0, which length() later replaces with the file's real size.
	 */
	private ByteData(Path f) throws IOException{
		this.data = null;
		this.file = f;
		if(Files.exists(f))
			this.to = Files.size(f);
		else
			this.to = 0;
		
		this.from = 0;
		this.rchannel = null;
		this.type = ByteDataType.file;
	}
	
	public ByteData(Path f, long from, long to) throws IOException{
		this.data = null;
		this.file = f;
		this.to = to;
		this.from = from;
		this.rchannel = null;
		this.type = ByteDataType.file;
	}
	
	/**
	 * Returns the backing array itself when the range covers all of it, so writes to the result
	 * show through; file and channel data give null.
	 */
	public byte[] array() {
		if(data!=null) {
			if(from == 0L && to == data.length) {
				return data;
			}
			else
				return Arrays.copyOfRange(data, (int)from, (int)to);
		}
		
		return null;
	}
	
	public Path getFile() {
		return file;
	}
	
	public ReadableByteChannel getReadChannel () {
		return rchannel;
	}
	
	public long getTo() {
		return to;
	}
	
	public long getFrom() {
		return from;
	}
	
	public long length() {
		return type.length(this);
	}
	
	public boolean isReadChannel() {
		return rchannel!=null;
	}
	
	/**
	 * offset counts from from; returns the bytes taken, or -1 once offset reaches length(), while
	 * a channel returns whatever one read gives.
	 */
	public long writeAChunk(ByteBuffer writeAppData, long pos, int chunkSize) throws IOException {
		return type.writeAChunk(writeAppData, this, pos, chunkSize);
	} 
	
	public long writeAChunk(WritableByteChannel wr, long pos, int chunkSize) throws IOException {
		return type.writeAChunk(wr, this, pos, chunkSize);
	} 
	
	public long writeFully(WritableByteChannel wr, int chunkSize) throws IOException {
		return type.writeFully(wr, this, chunkSize);
	}
	
	public void toRewindable() throws IOException {
		this.toRewindable(CACHE_LOC, 131072);
	}
	
	/**
	 * Array and file data are already rewindable and are left alone; channel data is drained into
	 * a new temp file under cacheLocation and becomes file data that close() deletes.
	 */
	public void toRewindable(String cacheLocation, int chunkSize) throws IOException {
		if(!isRewindable()) {
			String cacheDir = cacheLocation+Utils.FILESYS_SEPARATOR;
			Path cacheDirPath = Paths.get(cacheDir);
			
			if(!Files.exists(cacheDirPath)) {
				Files.createDirectories(cacheDirPath);
			}
			
			// Each call gets a new, uniquely named temp file, so two copies never share one.
			// POSIX permission attributes make createTempFile throw on file systems that do not
			// support them.
			Path tempFile = Files.createTempFile(cacheDirPath, null, null, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(Utils.DEFAULT_FILE_PERMISSIONS)));
			
			try(WritableByteChannel wr = Files.newByteChannel(tempFile, StandardOpenOption.WRITE)){
				writeFully(wr, chunkSize);
			} catch (IOException e) {
				// A failed copy removes its temp file.
				Files.deleteIfExists(tempFile);
				throw e;
			}
			// The channel has been read to its end and is replaced by the file.
			rchannel.close();
			
			data = null;
			file = tempFile;
			// The length is what actually reached the file, not the len given to the channel
			// constructor.
			to = Files.size(tempFile);
			from = 0;
			rchannel = null;
			type = ByteDataType.file;
			this.deleteAfter = true;
		}
	}
	
	public boolean isRewindable() {
		return type.isRewindable(this);
	}

	public void close() throws IOException {
		type.close(this);
	}
	
	public static int getByteCacheCnt() {
		return chunkCache.size();
	}

	/**
	 * The parts are read in list order through one channel from Utils.wrap, so the result is
	 * channel data and can be read only once unless made rewindable.
	 */
	public static ByteData merge(List<ByteData> bufs) {
		// The merged length is the sum of the parts' lengths.
		long len = 0L;
		for(ByteData bd : bufs) {
			len += bd.length();
		}
		return new ByteData(Channels.newChannel(Utils.wrap(bufs)), len);
	}
	
	/**
	 * Names the file after the current milliseconds and, while that path exists, retries with a
	 * counter 1, 2, ... appended; the file is created before the lock is released.
	 */
	public static ByteData createTempFile() throws IOException {
		try(ALock lock = tempFileLock.open()) {
			Path p = Paths.get(CACHE_LOC+Utils.FILESYS_SEPARATOR+System.currentTimeMillis());
			
			int c = 1;
			while(Files.exists(p)) {
				p = Paths.get(CACHE_LOC+Utils.FILESYS_SEPARATOR+System.currentTimeMillis()+c);
				c++;
			}
			
			return createTempFile(p);
		}
	}
	
	/**
	 * Marks the data for deletion on close even if the file already existed, and creates it empty
	 * otherwise.
	 */
	public static ByteData createTempFile(Path file) throws IOException {
		ByteData bd = new ByteData(file);
		bd.deleteAfter = true;
		if(!Files.exists(file))
			Files.createFile(file);
		return bd;
	}
	
	enum ByteDataType {
		arr,
		file {
			// A stored to of 0 means the size is unknown and is replaced by the current file size,
			// so an empty file is measured again on each call; an IOException is rethrown
			// unchecked.
			@Override
			long length(ByteData bd) {
				if(bd.to == 0) {
					try {
						bd.to = Files.size(bd.file);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
				
				return bd.to - bd.from;
			}
			
			@Override
			void close(ByteData bd) throws IOException {
				if(bd.deleteAfter) {
					Files.deleteIfExists(bd.file);
				}
			}
			
			// Maps up to chunkSize bytes at from + offset read-only and writes them all; a
			// 300000-byte file with chunkSize 131072 gives 131072, 131072, 37856, then -1.
			@Override
			public long writeAChunk(WritableByteChannel wr, ByteData byteData, long offset, int chunkSize) throws IOException {
				long min = (byteData.length() - offset);
				
				if(min<= 0L) {
					return -1L;
				}
				
				long length = Math.min(chunkSize, min);
				
				try(SeekableByteChannel raf = Files.newByteChannel(byteData.file, StandardOpenOption.READ)){
					ByteBuffer wrap = this.copyOfRangeBB(byteData, raf, offset, length, chunkSize);
					while(wrap.hasRemaining()) {
						wr.write(wrap);
					}
				}
				
				return length;
			}
			
			// put throws BufferOverflowException if writeAppData has room for fewer than length
			// bytes.
			@Override
			public long writeAChunk(ByteBuffer writeAppData, ByteData byteData, long offset, int chunkSize) throws IOException {
				long min = (byteData.length() - offset);
				if(min<= 0L) {
					return -1L;
				}
				
				long length = Math.min(chunkSize, min);
				try(SeekableByteChannel raf = Files.newByteChannel(byteData.file, StandardOpenOption.READ)){
					writeAppData.put(copyOfRangeBB(byteData, raf, offset, length, chunkSize));
				}
				
				return length;
			}

			private ByteBuffer copyOfRangeBB(ByteData byteData, SeekableByteChannel raf, long offset, long length, int chunkSize) throws IOException {
				return ((FileChannel)raf).map(FileChannel.MapMode.READ_ONLY, byteData.from+offset, length);
			}
		},
		/**
		 * offset is ignored: a channel always yields its next bytes, so chunks must be taken in
		 * order and only once.
		 */
		channel {
			@Override
			long length(ByteData bd) {
				return bd.to - bd.from;
			}
			
			@Override
			boolean isRewindable(ByteData byteData) {
				return false;
			}
			
			@Override
			void close(ByteData bd) throws IOException {
				if(bd.rchannel!=null)
					bd.rchannel.close();
			}
			
			// Reads once into the thread's shared chunk buffer, which is zeroed first unless it is
			// new, then writes the filled part; a result of 0 or -1 is returned without writing
			// and ends writeFully.
			@Override
			public long writeAChunk(WritableByteChannel wr, ByteData byteData, long offset, int chunkSize) throws IOException {
				ByteBuffer wrap = ByteBuffer.wrap(ByteData.getChunkData(false, chunkSize));
				long read = writeAChunk(wrap, byteData, offset, chunkSize);
				if(read < 0L) {return read;}
				
				wrap.flip();
				while(wrap.hasRemaining()) {
					wr.write(wrap);
				}
				return read;
			}
			
			// One read can give fewer than chunkSize bytes; a channel that is already closed
			// counts as end of data (-1).
			@Override
			public long writeAChunk(ByteBuffer writeAppData, ByteData byteData, long offset, int chunkSize) throws IOException {
				int read;
				try {
					read = byteData.rchannel.read(writeAppData);
					if(read <= 0) {
						return read;
					}
				}catch (ClosedChannelException e) {
					return -1L;
				}
				return read;
			}
		};
		
		long length(ByteData bd) {
			return bd.to - bd.from;
		}
		
		boolean isRewindable(ByteData byteData) {
			return true;
		}
		
		/**
		 * With 10 bytes of data, from 2, to 8, offset 0 and chunkSize 4: min is 6, length is 4,
		 * and data[2..5] is copied byte by byte; only a chunk covering the whole array from index
		 * 0 uses one bulk put.
		 */
		public long writeAChunk(ByteBuffer writeAppData, ByteData byteData, long offset, int chunkSize) throws IOException {
			long min = (byteData.length() - offset);
			if(min<= 0L) {
				return -1L;
			}
			
			long length = Math.min(chunkSize, min);
			int len = (int) length;
			int start = (int)(byteData.from+offset);
			if(len == byteData.data.length && start == 0 ) {
				writeAppData.put(byteData.data);
			}
			else {
				int cursor = 0;
				while(cursor < len) {
					writeAppData.put(byteData.data[start+(cursor++)]);
				}
			}
			return length;
		}
		
		/**
		 * Wraps the array itself when the chunk is the whole array, and a copied slice otherwise;
		 * it loops until the buffer is drained, so it returns length.
		 */
		public long writeAChunk(WritableByteChannel wr, ByteData byteData, long offset, int chunkSize) throws IOException {
			long min = (byteData.length() - offset);
			
			if(min<= 0L) {
				return -1L;
			}
			
			long length = Math.min(chunkSize, min);
			
			long from = byteData.from+offset;
			long to = from+length;
			
			ByteBuffer wrap = null;
			if(byteData.data.length == to && from==0) {
				wrap = ByteBuffer.wrap(byteData.data);
			}
			else {
				wrap = ByteBuffer.wrap(Arrays.copyOfRange(byteData.data, (int)from, (int)to));
			}
			
			long w = 0;
			while(wrap.hasRemaining()) {
				w += wr.write(wrap);
			}
			
			return w;
		}
		
		/**
		 * The total is the sum of the chunk sizes until writeAChunk returns 0 or less.
		 */
		long writeFully(WritableByteChannel wr, ByteData byteData, int chunkSize) throws IOException  {
			long w = 0;
			long tw = 0;
			
			// offsets passed to writeAChunk are relative to byteData.from
			while((w = writeAChunk(wr, byteData, tw, chunkSize)) > 0){
				tw += w;
			}
			
			return tw ;
		}
		
		void close(ByteData bd) throws IOException{}
	}
	
	/**
	 * Makes a new zeroed buffer when the thread has none or its size differs from chunkSize, and
	 * otherwise zeroes the old one unless dirty is true. The same array comes back on the thread's
	 * next call, so it must not still be in use then.
	 */
	public static byte[] getChunkData(boolean dirty, int chunkSize) {
		boolean first = false;
		ByteData byteArr = chunkCache.get();
		if(byteArr == null) {
			byte[] chunkData = new byte[chunkSize];
			byteArr = new ByteData(chunkData);
			chunkCache.set(byteArr);
			first = true;
		}
		
		byte[] byteBuffer = byteArr.data;
		if(byteBuffer.length != chunkSize) {
			byteBuffer = new byte[chunkSize];
			byteArr.data = byteBuffer;
			first = true;
		}
		
		if(!dirty && !first) {
			reset(byteBuffer);
		}
		return byteBuffer;
	}
	
	public static void reset(byte[] byteBuffer) {
		for(int i=0; i < byteBuffer.length; i++) {
			 byteBuffer[i] = INIT_VAL;
		}
	}
	
	public static ByteData wrap(byte[] array){
		return new ByteData(array);
	}
	
	/**
	 * Keyed by absolute path, so two Path objects for one file share a ByteData; a repeat call
	 * refreshes to from the current file size but keeps from.
	 */
	public static ByteData wrap(Path file) throws IOException{
		String name = file.toAbsolutePath().toString();
		ByteData byteData = fileMap.get(name);
		if(byteData==null) {
			byteData = new ByteData(file);
			fileMap.put(name, byteData);
		} else {
			byteData.to = Files.size(byteData.file);
		}
		return byteData;
	}
}
