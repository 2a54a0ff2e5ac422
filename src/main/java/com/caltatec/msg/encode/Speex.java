package com.caltatec.msg.encode;

import org.gagravarr.ogg.OggPacket;
import org.gagravarr.ogg.OggPacketReader;
import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;

/**
 * Speex voice codec of the chat panel, on the pure-Java JSpeex codec (org.xiph.speex).
 * <p>
 * fileEncode turns a recording (raw 16-bit little-endian mono PCM at 8 kHz, as msg.Recorder
 * writes it) into an Ogg Speex file (.spx, narrowband, one frame per packet); fileDecode turns an
 * Ogg Speex file back into raw 16-bit little-endian PCM at the rate and channel count its header
 * gives, which Recorder plays with an AudioTrack.
 */
public class Speex {

	/** Narrowband mode: 8 kHz, 160 samples (20 ms) a frame. */
	private static final int MODE_NARROWBAND = 0;
	private static final int SAMPLE_RATE = 8000;
	private static final int CHANNELS = 1;
	/** Encoder quality 0..10; 8 gives about 15 kbit/s narrowband. */
	private static final int QUALITY = 8;
	private static final int FRAMES_PER_PACKET = 1;
	private static final String COMMENT = "Encoded with JSpeex " + SpeexEncoder.VERSION;

	/** Offsets of little-endian ints in the Speex header packet. */
	private static final int HEADER_RATE = 36;
	private static final int HEADER_MODE = 40;
	private static final int HEADER_CHANNELS = 48;
	private static final int HEADER_FRAMES_PER_PACKET = 64;
	private static final int HEADER_MIN_SIZE = 68;

	private SpeexEncoder mEncoder;
	private SpeexDecoder mDecoder;

	/** Sets up the encoder and the decoder; must run before fileEncode/fileDecode. */
	public void init() {
		mEncoder = new SpeexEncoder();
		mEncoder.init(MODE_NARROWBAND, QUALITY, SAMPLE_RATE, CHANNELS);
		mDecoder = new SpeexDecoder();
		mDecoder.init(MODE_NARROWBAND, SAMPLE_RATE, CHANNELS, true);
	}

	/**
	 * Encodes the PCM file pcmPath into the Ogg Speex file spxPath. A last partial frame is
	 * padded with silence. Returns 0, or -1 when init was not called.
	 */
	public int fileEncode(String pcmPath, String spxPath) throws IOException {
		if (mEncoder == null) {
			return -1;
		}
		// A fresh codec state for every file.
		mEncoder.init(MODE_NARROWBAND, QUALITY, SAMPLE_RATE, CHANNELS);
		int frameBytes = 2 * CHANNELS * mEncoder.getFrameSize();
		byte[] pcm = new byte[frameBytes];
		byte[] encoded = new byte[frameBytes * FRAMES_PER_PACKET];

		OggSpeexWriter writer = new OggSpeexWriter(MODE_NARROWBAND, SAMPLE_RATE, CHANNELS,
				FRAMES_PER_PACKET, false);
		writer.open(spxPath);
		InputStream in;
		try {
			in = new BufferedInputStream(new FileInputStream(pcmPath));
		} catch (IOException e) {
			writer.close();
			throw e;
		}
		try {
			writer.writeHeader(COMMENT);
			int frames = 0;
			while (true) {
				int read = readFully(in, pcm);
				if (read <= 0) {
					break;
				}
				for (int i = read; i < frameBytes; i++) {
					pcm[i] = 0;
				}
				mEncoder.processData(pcm, 0, frameBytes);
				frames++;
				if (frames == FRAMES_PER_PACKET) {
					int size = mEncoder.getProcessedData(encoded, 0);
					if (size > 0) {
						writer.writePacket(encoded, 0, size);
					}
					frames = 0;
				}
				if (read < frameBytes) {
					break;
				}
			}
		} finally {
			in.close();
			writer.close();
		}
		return 0;
	}

	/**
	 * Decodes the Ogg Speex file spxPath into the PCM file pcmPath. Returns 0, or -1 when init
	 * was not called or spxPath is not an Ogg Speex stream.
	 */
	public int fileDecode(String spxPath, String pcmPath) throws IOException {
		if (mDecoder == null) {
			return -1;
		}
		InputStream in = new BufferedInputStream(new FileInputStream(spxPath));
		OutputStream out = null;
		try {
			OggPacketReader reader = new OggPacketReader(in);
			OggPacket header = reader.getNextPacket();
			if (header == null || !isSpeexHeader(header.getData())) {
				return -1;
			}
			byte[] head = header.getData();
			int rate = readInt(head, HEADER_RATE);
			int mode = readInt(head, HEADER_MODE);
			int channels = readInt(head, HEADER_CHANNELS);
			int framesPerPacket = Math.max(1, readInt(head, HEADER_FRAMES_PER_PACKET));
			if (!mDecoder.init(mode, rate, channels, true)) {
				return -1;
			}
			// Enough for one packet of the widest mode (640 samples a frame).
			byte[] pcm = new byte[2 * channels * 640 * framesPerPacket];

			out = new BufferedOutputStream(new FileOutputStream(pcmPath));
			// The packet after the header is the comment.
			reader.getNextPacket();
			OggPacket packet;
			while ((packet = reader.getNextPacket()) != null) {
				byte[] data = packet.getData();
				if (data == null || data.length == 0) {
					continue;
				}
				try {
					mDecoder.processData(data, 0, data.length);
					for (int i = 1; i < framesPerPacket; i++) {
						mDecoder.processData(false);
					}
				} catch (StreamCorruptedException e) {
					// A damaged packet is skipped; the rest of the message still plays.
					e.printStackTrace();
					continue;
				}
				int size = mDecoder.getProcessedData(pcm, 0);
				if (size > 0) {
					out.write(pcm, 0, size);
				}
			}
			out.flush();
			return 0;
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	private static boolean isSpeexHeader(byte[] data) {
		if (data == null || data.length < HEADER_MIN_SIZE) {
			return false;
		}
		return "Speex   ".equals(new String(data, 0, 8, java.nio.charset.Charset.forName("US-ASCII")));
	}

	private static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
				| ((data[offset + 2] & 0xff) << 16) | ((data[offset + 3] & 0xff) << 24);
	}

	private static int readFully(InputStream in, byte[] buffer) throws IOException {
		int total = 0;
		while (total < buffer.length) {
			int read = in.read(buffer, total, buffer.length - total);
			if (read == -1) {
				break;
			}
			total += read;
		}
		return total;
	}
}
