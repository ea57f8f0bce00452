/*
 * Reads an SSH public key file and turns it into a java.security PublicKey. The Base64 text comes
 * from one of two layouts. In a multi-line file it runs from the first line starting with "AAAA"
 * up to a following dashed or END line. In a single-line file it is the space-separated field
 * starting with "AAAA". The decoded bytes are then walked with the data and pos fields as a shared
 * cursor: first a length-prefixed algorithm name, then length-prefixed big integers in the order
 * the key type expects. loadPublicKey resets that cursor at the start of each call.
 */
package com.seldetra.sshserver.server;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import org.apache.mina.util.Base64;

public final class PublicKeyLoader {

	 private byte[] data = null;
	 private int pos = 0;

	 /**
	  * Combines four bytes, most significant first, and advances pos by four; for example, bytes
	  * 00 00 00 07 give 7.
	  */
	 private int readInt() {
	 int b1 = data[pos++] & 0xFF;
	 int b2 = data[pos++] & 0xFF;
	 int b3 = data[pos++] & 0xFF;
	 int b4 = data[pos++] & 0xFF;

	 return (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
	 }

	 /**
	  * Counts newline bytes. A non-empty file with no newline counts as one line and an empty file
	  * as zero, so a one-line key ending in a newline also yields 1.
	  */
	 private static int countLines(String filename) throws IOException {
	 InputStream is = new BufferedInputStream(new FileInputStream(filename));
	 try {
	 byte[] c = new byte[1024];
	 int count = 0;
	 int readChars = 0;
	 boolean empty = true;
	 while((readChars = is.read(c)) != -1) {
	 empty = false;
	 for(int i = 0; i < readChars; ++i) {
	 if(c[i] == '\n')
	 ++count;
	 }
	 }
	 return (count == 0 && !empty) ? 1 : count;
	 }
	 finally {
	 is.close();
	 }
	 }

	 /**
	  * Reads a length prefix, then that many bytes as a two's-complement big integer, and advances
	  * pos past both.
	  */
	 private BigInteger readBigInteger() {
	 int len = readInt();
	 byte[] bytes = new byte[len];
	 System.arraycopy(this.data, pos, bytes, 0, len);
	 pos += len;
	 return new BigInteger(bytes);
	 }

	 public final PublicKey loadPublicKey(String filename, String type) throws IOException,
	 NoSuchAlgorithmException,
	 InvalidKeySpecException {
	 this.data = null;
	 this.pos = 0;

	 FileInputStream input =	new FileInputStream(filename);
	 DataInputStream dis = new DataInputStream(input);
	 BufferedReader br =	new BufferedReader(new InputStreamReader(dis));

	 // More than one line selects the block parser; one line, or an empty file, selects the
	 // single-line parser.
	 int count = countLines(filename);

	 if(count > 1) {    // New format

	 String publicKeyString = "";

	 boolean insideKey = false;
	 // A line starting with "AAAA" switches insideKey on, and every later line is appended until a
	 // dashed or END line stops the loop; such lines seen before the key are simply skipped.
	 while(true) {
	 String line = br.readLine();
	 if(line == null) break;
	 if(line.startsWith("AAAA"))
	 insideKey = true;

	 if(line.startsWith("----") || line.contains("END ")) {
	 if(insideKey) {
	 break;
	 }
	 else
	 insideKey = false;
	 }

	 if(insideKey)
	 publicKeyString += line;
	 }

	 this.data = Base64.decodeBase64(publicKeyString.getBytes());
	 } else {    // Old format
	 // Read only the first line
	 String line = br.readLine();
	 // An empty file reaches this point with no line to read.
	 if(line == null) throw new IllegalArgumentException("no line to read");
	 // For a line such as "type base64 comment", the first field starting with "AAAA" is decoded;
	 // if no field does, data stays null and the check below throws.
	 if(line.split(" ").length > 1) {
	 for(String element : line.split(" ")) {
	 if(element.startsWith("AAAA")) {
	 this.data = Base64.decodeBase64(element.getBytes());
	 break;
	 }
	 }
	 } else {
	 this.data = Base64.decodeBase64(line.getBytes());
	 }
	 }
	 // Closing the DataInputStream also closes the FileInputStream it wraps.
	 dis.close();
	 if(this.data == null) {
	 throw new IllegalArgumentException("no Base64 part to decode");
	 }

	 // The identifier only moves pos past the algorithm name; which key is built depends on the
	 // type argument.
	 int identifierLen = readInt();
	 String identifier = new String(this.data, pos, identifierLen);
	 this.pos += identifierLen;

	 PublicKey key = null;

	 // DSA blobs store p, q, g, y in that order, while DSAPublicKeySpec takes them as (y, p, q,
	 // g).
	 if(type.equals("DSA")) {
	 BigInteger p = readBigInteger();
	 BigInteger q = readBigInteger();
	 BigInteger g = readBigInteger();
	 BigInteger y = readBigInteger();
	 DSAPublicKeySpec dss = new DSAPublicKeySpec(y, p, q, g);
	 KeyFactory factory = KeyFactory.getInstance("DSA");
	 key = factory.generatePublic(dss);
	 } else {    // Assume RSA.
	 BigInteger e = readBigInteger();
	 BigInteger n = readBigInteger();
	 RSAPublicKeySpec rsa = new RSAPublicKeySpec(n, e);
	 KeyFactory factory = KeyFactory.getInstance("RSA");
	 key = factory.generatePublic(rsa);
	 }
	 
	 return key;
	 }
}
