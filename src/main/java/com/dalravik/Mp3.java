package com.dalravik;

import android.content.Context;
import android.util.Log;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * MP3 encoder for recorded voice clips, a thin wrapper over jump3r (the Java port of LAME,
 * Maven Central de.sciss:jump3r). initEncoder takes LAME's settings; encodeFile turns a raw
 * 16-bit PCM file, as AudioRecordTask writes it (big-endian samples from DataOutputStream),
 * into an MP3 file.
 */
public class Mp3 {

	private static final String TAG = "Mp3";
	/** Samples per channel read and encoded at a time. */
	private static final int PCM_CHUNK = 8192;

	private static Mp3 sInstance;

	private int mChannels = 1;
	private int mSampleRate = 8000;
	private int mBitRate = 32;
	private int mMode = MPEGMode.MONO.ordinal();
	private int mQuality = 5;

	private Mp3() {
	}

	public static synchronized Mp3 getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Mp3();
		}
		return sInstance;
	}

	/**
	 * @param numChannels 1 (mono) or 2 (interleaved stereo) in the PCM file
	 * @param sampleRate  PCM sample rate in Hz
	 * @param bitRate     CBR bit rate in kbps; LAME picks the nearest one the output rate allows
	 * @param mode        LAME channel mode: 0 stereo, 1 joint stereo, 2 dual channel, 3 mono
	 * @param quality     LAME quality, 0 (best, slowest) .. 9 (fastest)
	 */
	public synchronized void initEncoder(int numChannels, int sampleRate, int bitRate, int mode, int quality) {
		mChannels = numChannels == 2 ? 2 : 1;
		mSampleRate = sampleRate;
		mBitRate = bitRate;
		mMode = mode;
		mQuality = quality;
	}

	/**
	 * Encodes the whole PCM file; the MP3 file is overwritten.
	 *
	 * @return 0 on success, -1 when reading, encoding or writing fails
	 */
	public synchronized int encodeFile(String pcmPath, String mp3Path) {
		Lame lame = new Lame();
		LameGlobalFlags gfp = init(lame);
		if (gfp == null) {
			return -1;
		}
		DataInputStream in = null;
		OutputStream out = null;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(pcmPath)));
			out = new BufferedOutputStream(new FileOutputStream(mp3Path));
			int[] left = new int[PCM_CHUNK];
			int[] right = new int[PCM_CHUNK];
			// LAME's worst case: 1.25 * samples + 7200 bytes.
			byte[] mp3 = new byte[(int) (1.25 * PCM_CHUNK) + 7200];
			boolean end = false;
			while (!end) {
				int n = 0;
				try {
					for (; n < PCM_CHUNK; n++) {
						// 16-bit samples go to LAME scaled to the upper half of an int.
						left[n] = in.readShort() << 16;
						right[n] = mChannels == 2 ? in.readShort() << 16 : left[n];
					}
				} catch (EOFException e) {
					end = true;
				}
				if (n > 0) {
					int len = lame.lame_encode_buffer_int(gfp, left, right, n, mp3, 0, mp3.length);
					if (len < 0) {
						Log.w(TAG, "encode error " + len);
						return -1;
					}
					out.write(mp3, 0, len);
				}
			}
			int len = lame.lame_encode_flush(gfp, mp3, 0, mp3.length);
			if (len > 0) {
				out.write(mp3, 0, len);
			}
			return 0;
		} catch (IOException e) {
			Log.w(TAG, "encode " + pcmPath + " failed", e);
			return -1;
		} finally {
			lame.lame_close(gfp);
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				Log.w(TAG, "close failed", e);
			}
		}
	}

	/**
	 * Wires jump3r's modules the way its own LameEncoder does and applies the settings.
	 */
	private LameGlobalFlags init(Lame lame) {
		GainAnalysis ga = new GainAnalysis();
		BitStream bs = new BitStream();
		Presets p = new Presets();
		QuantizePVT qupvt = new QuantizePVT();
		Quantize qu = new Quantize();
		VBRTag vbr = new VBRTag();
		Version ver = new Version();
		ID3Tag id3 = new ID3Tag();
		Reservoir rv = new Reservoir();
		Takehiro tak = new Takehiro();
		MPGLib mpg = new MPGLib();
		Interface intf = new Interface();
		Common common = new Common();

		lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
		bs.setModules(ga, mpg, ver, vbr);
		id3.setModules(bs, ver);
		p.setModules(lame);
		qu.setModules(bs, rv, qupvt, tak);
		qupvt.setModules(tak, rv, lame.enc.psy);
		rv.setModules(bs);
		tak.setModules(qupvt);
		vbr.setModules(lame, bs, ver);
		mpg.setModules(intf, common);
		intf.setModules(vbr, common);

		LameGlobalFlags gfp = lame.lame_init();
		gfp.num_channels = mChannels;
		gfp.in_samplerate = mSampleRate;
		gfp.brate = mBitRate;
		if (mMode >= 0 && mMode < MPEGMode.values().length) {
			gfp.mode = MPEGMode.values()[mMode];
		}
		gfp.quality = mQuality;
		id3.id3tag_init(gfp);
		// No ID3 tag and no VBR/Xing header: the file holds plain MP3 frames.
		gfp.write_id3tag_automatic = false;
		gfp.bWriteVbrTag = false;
		int rc = lame.lame_init_params(gfp);
		if (rc < 0) {
			Log.w(TAG, "lame_init_params failed: " + rc);
			return null;
		}
		return gfp;
	}
}
