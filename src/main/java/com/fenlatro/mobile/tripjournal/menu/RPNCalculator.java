/*
 * Derives a five-digit string from an input string by running a postfix formula once per
 * character. Each run sees the character's position, its ASCII code and the previous run's result.
 * The constructor receives the formula encrypted and decrypts it once through
 * SqlApplicationSettingsDao. convert splits the formula on spaces and evaluates it with a stack
 * and the OPERATIONS table.
 */
package com.fenlatro.mobile.tripjournal.menu;

import com.fenlatro.mobile.tripjournal.persistence.sql.SqlApplicationSettingsDao;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class RPNCalculator 
{
	public interface Operation
	{
		Integer eval(int e1, int e2); 
	}
	
	/**
	 * Binary integer operators keyed by their token. eval receives the deeper stack operand first,
	 * and "/" and "%" throw ArithmeticException on a zero divisor.
	 */
	public static final Map<String, Operation> OPERATIONS = 
		new HashMap<String, Operation>();
	static
	{
		OPERATIONS.put("+",
			new Operation()
			{
				public Integer eval(int e1, int e2)
				{
					return e1 + e2;
				}
			});
		OPERATIONS.put("-",
			new Operation()
			{
				public Integer eval(int e1, int e2)
				{
					return e1 - e2;
				}
			});
		OPERATIONS.put("*",
			new Operation()
			{
				public Integer eval(int e1, int e2)
				{
					return e1 * e2;
				}
			});
		OPERATIONS.put("/",
			new Operation()
			{
				public Integer eval(int e1, int e2)
				{
					return e1 / e2;
				}
			});
		OPERATIONS.put("%",
			new Operation()
			{
				public Integer eval(int e1, int e2)
				{
					return e1 % e2;
				}
			});
		OPERATIONS.put("==",
			new Operation()
			{
				public Integer eval(int e1, int e2)
				{
					return e2 == e1 ? 1 : 0;
				}
			});
		
	}
	
	/**
	 * Keeps one DecimalFormat per thread, since a DecimalFormat instance must not be used by
	 * several threads at once and a calculator can be held in a static field.
	 */
	private ThreadLocal<DecimalFormat> formatter = new ThreadLocal<DecimalFormat>()
	{
		protected DecimalFormat initialValue()
		{
			return new DecimalFormat("00000");
		}
	};
	
	private String rpnFormula;
	
	private static final int MAX_CHARS = 10;
	
	/**
	 * Short.MAX_VALUE * 2 + 1 is 65535, the low 16 bits.
	 */
	private int MASK_16_BITS = Short.MAX_VALUE * 2 + 1;
	
	public RPNCalculator(String rpnFormula)
	{
		if(rpnFormula == null)
		{
			throw new IllegalArgumentException("The rpn string formula can not be null!");
		}
		this.rpnFormula = SqlApplicationSettingsDao.decrypt(rpnFormula);
	}
	
	public String convert(String input) throws UnsupportedEncodingException
	{
		if(input == null)
		{
			throw new IllegalArgumentException("The input String can not be null!");
		}
		
		byte[] cduiArray = applyLimit(input).getBytes("US-ASCII");
		String[] formula = rpnFormula.split(" ");
		
		// The formula is evaluated once per character; its result becomes the next key.
		LinkedList<Integer> stack = new LinkedList<Integer>();
		int key = 0;
		for(int i=0;i<cduiArray.length;i++){
			int c = cduiArray[i];
			// The tokens i, c and key push values. A known operator pops the top as the right
			// operand and the next as the left, so "c 3 -" with c = 65 pushes 62. Any other token
			// must parse as an integer.
			for(String s: formula){
				if(s.equals("i")){
					stack.addFirst(i);
				}else if(s.equals("c")){
					stack.addFirst(c);
				}else if(s.equals("key")){
					stack.addFirst(key);
				}else if(OPERATIONS.containsKey(s)){
					Operation op = OPERATIONS.get(s);
					int op2 = stack.removeFirst();
					int op1 = stack.removeFirst();
					stack.addFirst(op.eval(op1, op2));
				}else{
					stack.addFirst(Integer.parseInt(s));
				}
			}
			// The top of the stack becomes the key for the next character; values left beneath it
			// stay on the stack.
			key = stack.removeFirst();
		}
		
		// Masking keeps the key within 0..65535, so the 00000 pattern always yields exactly five
		// digits. For example, 70000 becomes 4464 and prints as 04464, and empty input gives
		// 00000.
		key = key & MASK_16_BITS;
		
		return formatter.get().format(key);
	}
	
	// Longer inputs are reduced to their first and last five characters.
	private String applyLimit(String input) {
		// For example, the 15-character input ABCDEFGHIJKLMNO becomes ABCDEKLMNO; inputs of at
		// most 10 characters are kept whole.
		return input.length() > MAX_CHARS ? input.substring(0, 5) + input.substring(input.length() - 5, input.length()) : input;
	}
}
