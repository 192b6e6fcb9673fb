/*
 * Keeps a mixing counter, _checkCount, which starts from the clock and is stirred by localRandom
 * whenever one of the many static hooks runs. Alongside it are three tallies, bumped by
 * temparfunc_emu00, by temparfunc_root00, and by temparfunc_type00 and type02. getSeed folds the
 * tallies into the counter's value: the parity of its units, tens and hundreds digits records
 * whether each tally is nonzero. The guard_on*_start methods forward lifecycle points to
 * MainActivity's ntv_ calls, and guard_onCreate_start loads the ChronicleNUtils library before
 * calling ntv_init.
 */
package com.calvotor.chainchronicle;

public class G4J_LocalCheck {
	/**
	 * The counter starts from the low 32 bits of the clock, so its value differs per run and may
	 * be negative.
	 */
	static volatile int _checkCount = (int)System.currentTimeMillis();
	/**
	 * Tallies read by getSeed; only whether each one is above zero matters.
	 */
	static volatile int _emuCount = 0;
	static volatile int _rootCount = 0;
	static volatile int _resourceCount = 0;
	
	static int _dummyVal00 = (int)System.currentTimeMillis();
	static int _dummyVal01 = 0;
	static int _dummyVal02 = 0;
	static int _dummyVal03 = 0;
	
	/**
	 * Loads ChronicleNUtils before ntv_init, the first of the ntv_ calls made from this class.
	 */
	static void guard_onCreate_start() {
		System.loadLibrary("ChronicleNUtils");
		MainActivity.ntv_init();
		return;
	}
	
	static void guard_onCreate_end() {
		
		return;
	}
	
	
	static void guard_onStart_start() {
		MainActivity.ntv_start();
		return;
	}
	
	static void guard_onStart_end() {
		
		return;
	}
	
	
	static void guard_onResume_start() {
		MainActivity.ntv_resume();
		return;
	}
	
	static void guard_onResume_end() {
		
		return;
	}
	
	
	static void guard_onPause_start() {
		MainActivity.ntv_pause();
		return;
	}
	
	static void guard_onPause_end() {
		
		return;
	}
	
	
	static void guard_onStop_start() {
		MainActivity.ntv_stop();
		return;
	}
	
	static void guard_onStop_end() {
		
		return;
	}
	
	
	static void guard_onDestroy_start() {
		MainActivity.ntv_dest();
		return;
	}
		
	static void guard_onDestroy_end() {
		
		return;
	}
	
	
	public static void guard_call_native_test00(){
		_checkCount += localRandom(_checkCount);
		return;
	}
	
	public static void guard_call_native_test01(){
		_checkCount += localRandom(_checkCount);
		return;
	}
	
	public static void guard_call_native_test02(){
		_checkCount += localRandom(_checkCount);
		return;
	}
	
	public static void guard_call_native_test03(){
		_checkCount += localRandom(_checkCount);
		return;
	}
	
	public static void notemparfunc_checksum00(){
		_checkCount += localRandom(_checkCount);
	}
	
	public static void notemparfunc_checksum01(){
		// This assigns rather than adds, so the old value is replaced by a single xorshift step of
		// itself.
		_checkCount = localRandom(_checkCount);
	}
	
	public static void notemparfunc_verify00(){
		// int arithmetic wraps silently on overflow, so the counter can change sign.
		_checkCount -= localRandom(_checkCount);
	}
	
	public static void notemparfunc_root00(){
		_checkCount += localRandom(_checkCount);
	}
	
	public static void notemparfunc_hook00(){
		_checkCount = localRandom(_checkCount);
	}
	
	public static void notemparfunc_debugger00(){
		_checkCount -= localRandom(_checkCount);
	}
	
	public static void notemparfunc_emu00(){
		_checkCount += localRandom(_checkCount);
	}
	
	// Xorshift step; a zero seed is replaced by 123.
	static int localRandom(int count) {
		// Xorshift maps 0 to 0 forever, hence the substitute. The int widens to long, so the
		// shifts act on 64 bits. For example, 1 gives 8193, then stays 8193, then 8193 XOR
		// 268468224 = 268476417.
		long seedLong = (count == 0) ? 123 : count;
		seedLong ^= (seedLong << 13);
		seedLong ^= (seedLong >> 17);
		seedLong ^= (seedLong << 15);

		// The mask is the int -1, widened to all ones in a long, so the (int) cast alone keeps the
		// low 32 bits.
		return (int)(seedLong & 0xFFFFFFFF);
	}
	
	// Encodes the detection state into the parity of the lowest three decimal digits.
	static int getSeed(){
		// Digits are taken from the magnitude and the sign is restored at the end.
		int localCheckCount = _checkCount;
		int localCheckCountSign = 1;
		if(localCheckCount < 0){
			localCheckCountSign = -1;
			localCheckCount = -localCheckCount;
		}
		
		int rand00 = localCheckCount % 10;
		int rand01 = (localCheckCount / 10) % 10;
		int rand02 = (localCheckCount/ 100) % 10;
		int rand03 = (localCheckCount / 1000);
		
		// Each digit is forced odd when its tally is nonzero and even otherwise, which moves it by
		// at most 1. For example, with _checkCount -12347, _rootCount 1 and the other tallies 0,
		// the digits are 7, 4 and 3: the 7 stays, the 4 stays, and the 3 becomes 2, giving -12247.
		if(_rootCount > 0) {
			if((rand00 & 0x0001) == 0) rand00 |= 0x0001;
		}else{
			if((rand00 & 0x0001) == 1) rand00 ^= 0x0001;
		}
		
		if(_emuCount > 0) {
			if((rand01 & 0x0001) == 0) rand01 |= 0x0001;
		} else {
			if((rand01 & 0x0001) == 1) rand01 ^= 0x0001;
		}
		
		if(_resourceCount > 0) {
			if((rand02 & 0x0001) == 0) rand02 |= 0x0001;
		} else {
			if((rand02 & 0x0001) == 1) rand02 ^= 0x0001;
		}		
		
		// rand03 keeps every digit above the hundreds unchanged, so only the three lowest digits
		// ever differ from _checkCount.
		return localCheckCountSign * (rand00 % 10 + (rand01 % 10)* 10 + (rand02 % 10) * 100 + rand03 * 1000);
	}
	
	public static void temparfunc_nativecall_test00() {
		
	}
	
	public static void temparfunc_nativecall_test01() {
		
	}	
	public static void temparfunc_nativecall_test02() {
		
	}	
	public static void temparfunc_nativecall_test03() {
		
	}	
	public static void temparfunc_emu00(){
		// A nonzero emu tally makes getSeed return an odd tens digit.
		_emuCount++;
		_checkCount += localRandom(_checkCount);
	}
	
	public static void temparfunc_root00(){
		_checkCount += localRandom(_checkCount);
		// A nonzero root tally makes getSeed return an odd units digit.
		_rootCount++;
	}
	
	public static void temparfunc_type00(){
		// A nonzero resource tally makes getSeed return an odd hundreds digit.
		_resourceCount++;
		_checkCount += localRandom(_checkCount);
		
		int seedNum = _checkCount % 50;
	}
	
	public static void temparfunc_type01(){
		_checkCount += localRandom(_checkCount);
	
		int seedNum = _checkCount % 50;
		
		return;
	}
	public static void temparfunc_type02(){
		_resourceCount++;
		
		int seedNum = _checkCount % 50;
		
		_checkCount += localRandom(_checkCount);
	}
	public static void temparfunc_type03(){
		int seedNum = _checkCount % 50;
		
		_checkCount += localRandom(_checkCount);
		_checkCount += localRandom(_checkCount);
	}
	public static void temparfunc_type04(){
		_checkCount += localRandom(_checkCount);
		
		return;
	}
	
	public static void temparfunc_type05(){
		_checkCount += localRandom(_checkCount);
		return;
	}
	
	public static void temparfunc_type06(){
		_checkCount += localRandom(_checkCount);		
		return;
	}
	
	public static void temparfunc_checksum_type00(){
		int seedNum = _checkCount % 50;
		
		_checkCount += localRandom(_checkCount);
		_checkCount += localRandom(_checkCount);
		
		seedNum = _checkCount % 50;
	}
	
	public static void temparfunc_checksum_type01(){
		_checkCount += localRandom(_checkCount);
	}
	
	public static void temparfunc_checksum_type02(){
		_checkCount += localRandom(_checkCount);
	}
	
	public static void temparfunc_checksum_type03(){
		_checkCount += localRandom(_checkCount);
	}
	
	public static void temparfunc_checksum_type04(){
		_checkCount += localRandom(_checkCount);
	}
	
	public static void temparfunc_checksum_type05(){
		_checkCount += localRandom(_checkCount);
	}
	
	public static void temparfunc_checksum_type06(){
		_checkCount += localRandom(_checkCount);
	}
	
	public static void temparfunc_checksum_type07(){
		_checkCount += localRandom(_checkCount);
	}
	
	public static void temparfunc_checksum_type08(){
		_checkCount += localRandom(_checkCount);
	}
	
	private static void resource_check() {
		return;
	}
	
	/**
	 * As a non-static inner class it needs a G4J_LocalCheck instance to be created. run waits six
	 * seconds, then calls resource_check even if the sleep was interrupted.
	 */
	private class resourceCheckThread extends Thread {
		@Override
		public void run(){
			try{
				Thread.sleep(6000);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			resource_check();
		}		
	}
}
