/*
 * Tracks each registered PoolingAwareConnectionFactory in one static list so pools can be expired
 * periodically and closed together. onTimer expires connections in each pool. onStop closes them
 * all on a background thread and then sets the list to null; after that, registerPool refuses new
 * pools until resetPoolCleaner installs a fresh list. All list access holds the PoolCleaner class
 * lock.
 */
package zero.connection.jms.config;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.connection.jms.AbstractTransport;
import zero.core.ShutdownCounter;
import zero.core.logging.LogHelper;

public class PoolCleaner {
	private static String CLASS_NAME = PoolCleaner.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME,AbstractTransport.class.getPackage().getName()+".messages");

	private static List<PoolingAwareConnectionFactory> factoryList = new ArrayList<PoolingAwareConnectionFactory>();

	/**
	 * Returns false without registering once onStop has set the list to null.
	 */
	protected static synchronized boolean registerPool(PoolingAwareConnectionFactory factory) {
		if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"registerPool","factory:{0}",new Object[] {factory});
		if (factoryList == null) return false;
		factoryList.add(factory);
		return true;
	}

	public static synchronized void closeAllCurrentPools() {
		if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"closeAllCurrentPools","ENTRY");
		if (factoryList != null) {
			// A RuntimeException from one factory is logged at FINE and skipped, so the later
			// pools are still closed; the list is cleared afterwards either way.
			for(PoolingAwareConnectionFactory factory : factoryList) {
				try {
					factory.closePool();
				} catch (RuntimeException e) {
					if (_logger.isLoggable(Level.FINE)) LogHelper.log(_logger,Level.FINE,CLASS_NAME,"closeAllCurrentPools","factory:{0} e:{1}",new Object[] {factory,e},e);
				}
			}
			factoryList.clear();
		}
		if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"closeAllCurrentPools","EXIT");
	}

	protected static synchronized void expireAllCurrentPools() {
		if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"expireAllCurrentPools","ENTRY");
		if (factoryList != null) {
			// Same failure rule as closing, but the list is kept, so the pools stay registered.
			for(PoolingAwareConnectionFactory factory : factoryList) {
				try {
					factory.expireConnections();
				} catch (RuntimeException e) {
					if (_logger.isLoggable(Level.FINE)) LogHelper.log(_logger,Level.FINE,CLASS_NAME,"expireAllCurrentPools","factory:{0} e:{1}",new Object[] {factory,e},e);
				}
			}
		}
		if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"expireAllCurrentPools","EXIT");
	}

	protected static synchronized void resetPoolCleaner() {
		closeAllCurrentPools();
		factoryList = new ArrayList<PoolingAwareConnectionFactory>();
	}

	/**
	 * startShutdown runs on the calling thread before the new thread starts, and shutdownFinished
	 * runs only after the pools are closed and the lock is released.
	 */
	public void onStop() {
		ShutdownCounter.startShutdown();
		Thread shutdownThread = new Thread("close all pools") {
			public void run() {
				synchronized(PoolCleaner.class) {
					if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"onStop","factoryList:{0}",new Object[] {factoryList});
					closeAllCurrentPools();
					factoryList = null;
				}
				ShutdownCounter.shutdownFinished();
			}
		};
		shutdownThread.start();
	}

	public void onTimer() {
		// This is the same monitor as the static synchronized methods, which re-enter it.
		synchronized(PoolCleaner.class) {
			if (_logger.isLoggable(Level.FINER)) LogHelper.log(_logger,Level.FINER,CLASS_NAME,"onTimer","factoryList:{0}",new Object[] {factoryList});
			expireAllCurrentPools();
		}
	}
}
