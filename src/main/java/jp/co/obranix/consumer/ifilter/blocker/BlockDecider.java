/*
 * Decides whether a foreground package and activity may stay open. It first matches them against
 * the allowed-package and allowed-class lists. On variant A, a denied-class list can override
 * those matches. A negative result is then softened by a tolerance for consecutive misses. The
 * result goes to a listener, whose return value is the final answer. failCount and seenAllowed
 * persist across calls, so each answer depends on the earlier decide calls. When no listener is
 * supplied, the default one passes the result through, and on variant B it also clears the block
 * target on a denial.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import variant.BuildVariant;

public class BlockDecider {
	private final String[] allowedPackages;
	private final String[] allowedClasses;
	private final String[] deniedClasses;
	private final DecisionListener listener;
	private final Object token;
	/**
	 * Consecutive misses since the last allowed match; any allowed match resets it to 0.
	 */
	private int failCount = 0;
	private boolean seenAllowed = false;
	/**
	 * Set by allowAll; once true, the five-miss grace that applies after a first allowed match is
	 * gone.
	 */
	private boolean unlocked = false;

	public BlockDecider(String[] allowedPackages,String[] allowedClasses,DecisionListener listener,Object token) {
		// A null denied list makes the variant A override loop skip entirely.
		this(allowedPackages,allowedClasses,null,listener,token);
	}

	public BlockDecider(String[] allowedPackages,String[] allowedClasses,String[] deniedClasses,DecisionListener listener,Object token) {
		this.allowedPackages = allowedPackages;
		this.allowedClasses = allowedClasses;
		this.deniedClasses = deniedClasses;
		if (listener != null) {
			this.listener = listener;
		} else {
			this.listener = new DecisionListener() {
				@Override
				public boolean onDecision(boolean allow,String packageName,String activityClass,Object token) {
					if (BuildVariant.isVariantB() && !allow) {
						AppWatcher.getInstance().setBlockTarget(null,0);
					}
					return allow;
				}
			};
		}
		this.token = token;
	}

	public void allowAll() {
		unlocked = true;
	}

	/**
	 * With seenAllowed false, misses 1 to 9 still yield true and the 10th yields false. After a
	 * first match, misses 1 to 4 yield true unless unlocked is set, and the 5th yields false.
	 */
	boolean decide(String packageName,String activityClass) {
		boolean allow = false;
		if (allowedPackages != null) {
			for (String pkg : allowedPackages) {
				if (pkg.equals(packageName)) {
					allow = true;
					break;
				}
			}
		}
		if (allowedClasses != null) {
			for (String cls : allowedClasses) {
				if (cls.equals(activityClass)) {
					allow = true;
					break;
				}
			}
		}
		// On variant A a denied class overrides both earlier matches.
		if (BuildVariant.isVariantA() && deniedClasses != null) {
			for (String className : deniedClasses) {
				if (className.equals(activityClass)) {
					allow = false;
					break;
				}
			}
		}
		if (allow) {
			failCount = 0;
			if (!seenAllowed) {
				seenAllowed = true;
			}
		} else {
			failCount++;
			// unmatched checks are tolerated until the limit is reached
			if (!seenAllowed) {
				if (failCount < 10) {
					allow = true;
				}
			} else if (!unlocked && failCount < 5) {
				allow = true;
			}
		}
		// The listener can overturn allow, so callers must use this return value rather than the
		// computed flag.
		return listener.onDecision(allow,packageName,activityClass,token);
	}

	public interface DecisionListener {
		boolean onDecision(boolean allow,String packageName,String activityClass,Object token);
	}
}
