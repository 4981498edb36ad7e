/*
 * Holds the fields read from an identity card and sends them to the server. toHashMap gives a map
 * with dates as Unix seconds. upload instead formats the fields as a URL-encoded form string and
 * posts it as the idcard parameter of the postIdcard API, together with the current account's
 * name, through Server.runWithAuth. Two private helpers DES-encrypt text to Base64 and DES-decrypt
 * it from hex.
 */
package com.zalvafen.isalehall.bluetooth;

import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.Server;

import java.io.Serializable;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import network.HttpQuery;
import network.ResultCallback;

import utility.Base64;
import utility.ByteArray;

public class IDCardInfo implements Serializable {
	
	/**
	 * A fixed serialization id, so builds whose fields are compatible can read each other's
	 * serialized instances without InvalidClassException.
	 */
	private static final long serialVersionUID = 6953477102013844104L;
	
	public String name;	
	public String gender;
	public String nationality;
	public Date birthday;
	public String address;
	public String idNumber;
	public String issuingAuthority;
	public Date effectiveDate;
	public Date expiryDate;
	/**
	 * Raw image bytes: upload sends them Base64-encoded, and IDCardImage decodes them with
	 * BitmapFactory.
	 */
	public byte[] photo;
	
	public HashMap<String, Object> toHashMap() {
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		// String fields are put even when null; only the dates below are left out when they are
		// missing.
		map.put("name", name);
		map.put("gender", gender);
		map.put("nationality", nationality);
		map.put("address", address);
		map.put("idNumber", idNumber);
		map.put("issuingAuthority", issuingAuthority);
		
		if (birthday != null)
			map.put("birthday", birthday.getTime() / 1000);
		if (effectiveDate != null)
			map.put("effectiveDate", effectiveDate.getTime() / 1000);		
		if (expiryDate != null)
			map.put("expiryDate", expiryDate.getTime() / 1000);
		
		map.put("photo", photo);
		
		return map;
		
	}
	
	/**
	 * card.birthday is formatted with no null check, so it must be set, and every value placed in
	 * p must be a String, because the loop below casts each one.
	 */
	public static void upload(IDCardInfo card, final ResultCallback<Boolean> callback) {
		
		SimpleDateFormat fmtBirthday = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat fmtPeriod = new SimpleDateFormat("yyyy.MM.dd");
		
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("Name", card.name);
		p.put("Gender", card.gender);
		p.put("Nation", card.nationality);
		p.put("Birthday",fmtBirthday.format(card.birthday));
		
		p.put("Address", card.address);
		
		p.put("Number", card.idNumber);
		p.put("IssuingAuthority", card.issuingAuthority);
		try {
			// If either date is null, format throws and the ValidityPeriod entry is left out;
			// otherwise the value reads like 2010.01.02-2020.01.02.
			p.put("ValidityPeriod", fmtPeriod.format(card.effectiveDate) + "-" + fmtPeriod.format(card.expiryDate));
		} catch (Exception e) {
			
		}
		
		if (card.photo != null) {
			// The photo is added as Base64 text, which URLEncoder then escapes like the other
			// values.
			p.put("Picture", Base64.encodeToString(card.photo, android.util.Base64.DEFAULT));
		}
		
		StringBuilder sb = new StringBuilder();
		// HashMap order is unspecified, so the fields come out in no fixed order; each pair ends
		// with '&'.
		for (Map.Entry<String, Object> ent : p.entrySet()) {
			sb.append(ent.getKey()).append('=')
			  .append(URLEncoder.encode((String)ent.getValue())).append('&');
		}
		// p always holds the entries above, so there is always a trailing '&' to drop.
		sb.deleteCharAt(sb.length()-1);
		
		String idcard = sb.toString();
		
		String username = Account.getCurrentAccount().Account;
				
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("postIdcard");
		query.method = HttpQuery.HttpQueryMethod.Post;
		query.params.put("username", username);
		query.params.put("idcard", idcard);
		
		Server.runWithAuth(query, new ResultCallback<Object>() {

			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				// The caller gets the success flag both as succeed and as the data value.
				callback.onResult(succeed, message, succeed);
			}
		});
	}
	
	//DES算法，加密
    // 使用CBC模式，需要一个向量iv
	@SuppressWarnings("unused")
	private static String encrypt(String enc) {  
    	// Encrypts the UTF-8 bytes with DES in CBC mode and returns Base64 text, or null if any
    	// step throws.
    	String result = null;
    	
    	try {
	        byte[] bKey = "YOUR_KEY".getBytes("ascii");  
	        byte[] bIv = bKey;    
	        
	        byte[] ciphertext = enc.getBytes("utf-8");  
	        SecretKeySpec key = new SecretKeySpec(bKey, "DES");   
	        IvParameterSpec IvParameters = new IvParameterSpec(bIv);  
	        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS7Padding");  
			cipher.init(Cipher.ENCRYPT_MODE, key, IvParameters);  
			ciphertext = cipher.doFinal(ciphertext);  
			
			result = Base64.encodeToString(ciphertext,android.util.Base64.DEFAULT);
    	} catch (Exception e) {
    		
    	}
    	
        return result;  
    }  

	@SuppressWarnings("unused")
	private static String decrypt(String dec) {
    	
    	String result = null;
    	
    	try {
			        String sKey = "YOUR_KEY";
			        byte[] bKey = sKey.getBytes("ascii");
			        byte[] bIv = bKey;
			 
			        // 十六进制字符串转字节
			        byte[] ciphertext = new byte[dec.trim().length() /2];
			        // Each pair of hex digits becomes one byte, so "0aff" gives 10 and -1; an odd
			        // trailing digit is dropped by the halving above.
			        for (int i = 0; i < ciphertext.length; i++) {
			            int value = 0;
			            value = Integer.parseInt(dec.trim().substring(i * 2, i * 2 + 2),16);
			            ciphertext[i] = (byte) value;
			        }
			 
			        DESKeySpec desKeySpec = new DESKeySpec(bKey);
			        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
			        SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
			 
			        IvParameterSpec IvParameters = new IvParameterSpec(bIv);
			        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS7Padding");
			        cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameters);
			 
			        byte[] plainText = cipher.doFinal(ciphertext);
			        
			        // Returns the decrypted text, or null if parsing or decryption throws.
			        result = ByteArray.byteArrayToString(plainText);
        
    	} catch (Exception e) {
    		
    	}
    	
        return result;
        
    }

}
