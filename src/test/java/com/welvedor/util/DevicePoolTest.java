/*
 * Checks DevicePool, which hands out device numbers from a range and ties them to numeric
 * contexts. The expected toString shows availables, the queue of free devices; pooled, each
 * context's locked device; and waiting. getDevice takes the head of availables. Locking,
 * unlockDevice and clean put devices back at the tail, which the exact strings in each test pin
 * down.
 */
package com.welvedor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DevicePoolTest {

    static DevicePool pool(int start, int stop, int incr, int digits) {
        DevicePool pool = new DevicePool();
        pool.init(start, stop, incr, digits);
        return pool;
    }

    @Test
    public void contextTakesLocksAndReleasesADevice() {
        // The range 1..10 in steps of 3 gives the devices 1, 4, 7 and 10, formatted with two
        // digits.
        DevicePool pool = pool(1, 10, 3, 2);
        int device = pool.getDevice(7L);
        pool.lockContextDevice(device, 7L);
        assertEquals(device, pool.getDevice(7L));
        assertEquals("01", pool.formatDevice(device));
        assertEquals("availables: [4, 7, 10]\npooled: {7=1}\nwaiting: []\n", pool.toString());

        pool.unlockDevice(7L);
        // The released device goes to the tail of the queue.
        assertEquals("availables: [4, 7, 10, 1]\npooled: {}\nwaiting: []\n", pool.toString());
    }

    @Test
    public void devicesAreHandedOutFirstInFirstOutThenZero() {
        DevicePool pool = pool(1, 10, 3, 2);
        assertEquals(1, pool.getDevice());
        assertEquals(4, pool.getDevice());
        assertEquals(7, pool.getDevice());
        assertEquals(10, pool.getDevice());
        assertEquals(0, pool.getDevice());
        // Once the queue is empty, every request gets 0, with or without a context.
        assertEquals(0, pool.getDevice(5L));
    }

    @Test
    public void lockingReturnsTheDevicesWaitingBeforeIt() {
        DevicePool pool = pool(1, 10, 3, 2);
        pool.getDevice();
        pool.getDevice();
        pool.getDevice();
        pool.lockDevice(7, 3L);
        // Locking 7 also puts 1 and 4, which were handed out before it, back at the tail.
        assertEquals("availables: [10, 1, 4]\npooled: {3=7}\nwaiting: []\n", pool.toString());
        pool.lockDevice(10, 4L);
        // 10 was never handed out, so locking it changes nothing and it is still next.
        assertEquals("only a waiting device is locked", 10, pool.getDevice());
    }

    @Test
    public void aContextMovingToAnotherDeviceReturnsTheOldOneAndCleanSkipsLockedDevices() {
        DevicePool pool = pool(1, 4, 1, 1);
        pool.lockDevice(pool.getDevice(), 3L);
        pool.lockDevice(pool.getDevice(), 3L);
        pool.lockContextDevice(pool.getDevice(), 3L);
        pool.clean("3");
        // Context 3 takes 1, then 2, then 3. Each move returns the previous device, which gives
        // [4, 1, 2], and clean("3") leaves the locked device 3 alone.
        assertEquals("availables: [4, 1, 2]\npooled: {3=3}\nwaiting: []\n", pool.toString());
    }

    @Test
    public void cleanMakesWaitingDevicesAvailableAgain() {
        DevicePool pool = pool(1, 3, 1, 1);
        pool.getDevice();
        pool.getDevice();
        pool.clean("2,1");
        pool.clean("");
        // clean("2,1") requeues those devices in that order; clean("") changes nothing.
        assertEquals("availables: [3, 2, 1]\npooled: {}\nwaiting: []\n", pool.toString());
    }

    @Test
    public void formatDevicePadsToTheDigitsOfTheRange() {
        assertEquals("007", pool(1, 10, 1, 3).formatDevice(7));
        // The width is at least digits and at least the digit count of stop, and 100 has three
        // digits.
        assertEquals("007", pool(1, 100, 1, 1).formatDevice(7));
        // Padding never cuts a longer number.
        assertEquals("1234", pool(1, 10, 1, 3).formatDevice(1234));
    }
}
