package com.brinonix.services.common.util;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

import com.brinonix.services.common.text.TextUtils;

/**
 * Makes unique 32-digit hex keys: time, the id of this service engine, a counter and random bits.
 */
public final class UUIDGenerator {

	private static final UUIDGenerator INSTANCE = new UUIDGenerator();

	private static volatile short engineId = 0;

	private final SecureRandom random = new SecureRandom();
	private final AtomicInteger counter = new AtomicInteger(random.nextInt());

	private UUIDGenerator() {
	}

	public static UUIDGenerator getInstance() {
		return INSTANCE;
	}

	public static void setServiceEngineId(short id) {
		engineId = id;
	}

	public String generateHexString() {
		return new StringBuilder(32).append(TextUtils.fixedHex(System.currentTimeMillis(), 12))
				.append(TextUtils.fixedHex(engineId, 4)).append(TextUtils.fixedHex(counter.getAndIncrement(), 4))
				.append(TextUtils.fixedHex(random.nextLong(), 12)).toString();
	}
}
