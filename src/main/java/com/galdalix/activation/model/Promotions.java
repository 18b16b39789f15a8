/*
 * Decides which promotion, if any, to show on each call to getNextPromotion, based on whether the
 * trial has ended, how many days have passed and which IDs were shown before. That state lives in
 * AppPreferences: a trial-ended flag, a timestamp, and a colon-separated list of shown IDs stored
 * under a key set by the constructor or by fixup. The key must be set before getNextPromotion,
 * which calls equals on it. fixup also points every promotion at its image archive, and main
 * serializes a sample instance to JSON with Gson.
 */
package com.galdalix.activation.model;

import com.galdalix.activation.model.Promotion.Type;
import com.galdalix.activation.preferences.AppPreferences;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class Promotions {
	private static final String TRIAL_HAS_ENDED_KEY = "";
	private static final String LAST_PROMOTION_DISPLAYED_TIMESTAMP = "";
	/**
	 * The cast makes the product a long.
	 */
	private static final long MILLIS_PER_DAY = (long) 1000 * 60 * 60 * 24;

	@SuppressWarnings("unused")
	public static void main(String[] args) {
		List<Promotion> proms = new ArrayList<Promotion>();
		proms.add(new Promotion(Type.Pretrial, "00001", "My Amazing Header",
				"This offer 00001 is so <b>AMAZING</b> that we embedded HTML into the offer text",
				"", "image01.png", 10, "promo.zip"));
		proms.add(new Promotion(Type.Pretrial, "00002", "My Amazing Header",
				"This offer 00002 is so <b>AMAZING</b> that we embedded HTML into the offer text",
				"", "image02.png", 10, "promo.zip"));
		proms.add(new Promotion(Type.Pretrial, "00003", "My Amazing Header",
				"This offer 00003 is so <b>AMAZING</b> that we embedded HTML into the offer text",
				"", "image03.png", 10, "promo.zip"));
		proms.add(new Promotion(Type.Pretrial, "00004", "My Amazing Header",
				"This offer 00004 is so <b>AMAZING</b> that we embedded HTML into the offer text",
				"", "image04.png", 10, "promo.zip"));
		proms.add(new Promotion(Type.Pretrial, "00005", "My Amazing Header",
				"This offer 00005 is so <b>AMAZING</b> that we embedded HTML into the offer text",
				"", "image05.png", 10, "promo.zip"));
		proms.add(new Promotion(Type.EndOfTrial, "00006", "My Amazing Header",
				"This offer 00006 is so <b>AMAZING</b> that we embedded HTML into the offer text",
				"", "image06.png", 10, "promo.zip"));
		proms.add(new Promotion(Type.Posttrial, "00007", "My Amazing Header",
				"This offer 00007 is so <b>AMAZING</b> that we embedded HTML into the offer text",
				"", "image07.png", 10, "promo.zip"));
		proms.add(new Promotion(Type.Posttrial, "00008", "My Amazing Header",
				"This offer 00008 is so <b>AMAZING</b> that we embedded HTML into the offer text",
				"", "image08.png", 10, "promo.zip"));
		proms.add(new Promotion(Type.Posttrial, "00009", "My Amazing Header",
				"This offer 00009 is so <b>AMAZING</b> that we embedded HTML into the offer text",
				"", "image09.png", 10, "promo.zip"));
		proms.add(new Promotion(Type.Posttrial, "00010", "My Amazing Header",
				"This offer 00010 is so <b>AMAZING</b> that we embedded HTML into the offer text",
				"", "image10.png", 10, "promo.zip"));

		Promotions promotions = new Promotions(
				"http://www.vendor.example/promotions", 4, 3, proms, "");
		Gson gson = new Gson();
		String s = gson.toJson(promotions);
		System.out.println(s);
	}

	public Promotions() {
	}

	public Promotions(String urlBase, int preDays, int postDays,
			Collection<Promotion> promotions, String lastPromotionsDisplayedIDsKey) {
		this.urlBase = urlBase;
		this.preDays = preDays;
		this.postDays = postDays;
		this.lastPromotionsDisplayedIDsKey = lastPromotionsDisplayedIDsKey;
		// Copies the given items into the internal list, so later changes to the caller's
		// collection do not affect this object.
		this.promotions.addAll(promotions);
	}

	public final String getURLBase() {
		return urlBase;
	}

	public final List<Promotion> getAllPromotions() {
		// Returns a read-only view; changes to the internal list stay visible through it.
		return Collections.unmodifiableList(promotions);
	}

	/**
	 * Returns null when the wait has not passed. A missing or unparseable timestamp counts as now,
	 * giving zero days, so with a positive wait no promotion is chosen on that call unless the
	 * trial state changed.
	 */
	public final Promotion getNextPromotion(AppPreferences prefs,
			boolean trialHasEnded) {
		long lastPromotionDisplayedTimestamp = parseLong(prefs
				.get(LAST_PROMOTION_DISPLAYED_TIMESTAMP));
		if (lastPromotionDisplayedTimestamp == 0L)
			lastPromotionDisplayedTimestamp = Activation.currentTimeMillis();
		boolean prevTrialHasEnded = prefs.getBool(TRIAL_HAS_ENDED_KEY);
		Set<String> lastPromotionsDisplayed = new HashSet<String>();
		String lastDisplayedIds = prefs.get(lastPromotionsDisplayedIDsKey);
		if (lastDisplayedIds != null) {
			lastPromotionsDisplayed
					.addAll(Arrays.asList(lastDisplayedIds.split("\\:")));
		}
		Type type;
		// A running trial gives Pretrial; ended now and last time gives Posttrial; ended now but
		// not last time gives EndOfTrial.
		if (!trialHasEnded) {
			type = Type.Pretrial;
		} else if (prevTrialHasEnded) {
			type = Type.Posttrial;
		} else {
			type = Type.EndOfTrial;
		}
		// Crossing the trial boundary resets the shown set, so the new phase starts with all its
		// promotions.
		if (trialHasEnded != prevTrialHasEnded) {
			lastPromotionsDisplayed.clear();
		}
		Promotion next = null;
		int waitDays = (trialHasEnded ? postDays : preDays);
		boolean isSave = lastPromotionsDisplayedIDsKey.equals("LPDIS");
		// Example with postDays 3: a timestamp 80 hours old gives 80/24 = 3 whole days and
		// qualifies, while 70 hours gives 2 and does not. A negative waitDays turns off the
		// time-based path; the LPDIS key and a trial state change always qualify.
		boolean enoughDaysHavePassed = (trialHasEnded != prevTrialHasEnded)
				|| isSave
				|| ((waitDays >= 0) && (daysBetween(new Date(
						Activation.currentTimeMillis()), new Date(
						lastPromotionDisplayedTimestamp)) >= waitDays));
		// If this file exists, a promotion is chosen on every call.
		if (new File("/tmp/always_promo").exists()) {
			enoughDaysHavePassed = true;
		}
		if (enoughDaysHavePassed) {
			List<Promotion> eligible = getEligiblePromotions(
					lastPromotionsDisplayed, type);
			// Once every promotion of the type has been shown, the shown set is emptied and the
			// cycle starts again.
			if (eligible.isEmpty()) {
				lastPromotionsDisplayed.clear();
				eligible = getEligiblePromotions(lastPromotionsDisplayed, type);
			}
			// Needs at least one promotion of the chosen type, or Any for Pretrial and Posttrial;
			// with none, nextInt(0) throws IllegalArgumentException.
			next = eligible.get(new Random().nextInt(eligible.size()));
			lastPromotionsDisplayed.add(next.getID());
			StringBuilder lastPromotions = new StringBuilder();
			// IDs are joined with ':' to match the split on read, so an ID must not contain ':';
			// the HashSet makes the stored order arbitrary.
			for (String already : lastPromotionsDisplayed) {
				if (lastPromotions.length() > 0) {
					lastPromotions.append(':');
				}
				lastPromotions.append(already);
			}
			prefs.set(lastPromotionsDisplayedIDsKey, lastPromotions.toString());
		}
		prefs.set(TRIAL_HAS_ENDED_KEY, trialHasEnded);
		// With a non-LPDIS key the timestamp is written on every call, whether or not a promotion
		// was chosen, so the wait counts from the last call rather than the last display.
		if (!isSave) {
			prefs.set(LAST_PROMOTION_DISPLAYED_TIMESTAMP,
					Long.toString(Activation.currentTimeMillis()));
		}
		return next;
	}

	/**
	 * Sets the preferences key and picks each promotion's archive: "save_promo.zip" for the LPDIS
	 * key, "promo.zip" otherwise. Null entries are skipped.
	 */
	public final void fixup(String lastPromotionsDisplayedIDsKey) {
		this.lastPromotionsDisplayedIDsKey = lastPromotionsDisplayedIDsKey;
		boolean isSave = lastPromotionsDisplayedIDsKey.equals("LPDIS");
		for (Promotion p : promotions) {
			if (p != null) {
				p.promoFilename = (isSave ? "save_promo.zip" : "promo.zip");
			}
		}
	}

	/**
	 * Null or non-numeric text gives 0, which getNextPromotion treats as no timestamp.
	 */
	private static long parseLong(String s) {
		long result = 0L;
		try {
			if (s != null)
				result = Long.parseLong(s);
		} catch (NumberFormatException e) {
		}
		return result;
	}

	private static int daysBetween(Date end, Date start) {
		// Counts whole days, truncated toward zero; a start later than end gives zero or a
		// negative count.
		return (int) ((end.getTime() - start.getTime()) / MILLIS_PER_DAY);
	}

	private List<Promotion> promotions = new ArrayList<Promotion>();
	private int preDays;
	private int postDays;
	private String urlBase;
	// preferences key holding the IDs of promotions already shown
	private String lastPromotionsDisplayedIDsKey;

	/**
	 * Keeps promotions whose type equals the requested one, plus Any for Pretrial and Posttrial.
	 * Already-shown IDs are dropped, except for EndOfTrial, which ignores the shown set; null
	 * entries are skipped.
	 */
	private List<Promotion> getEligiblePromotions(
			Set<String> lastPromotionsDisplayed, Type type) {
		List<Promotion> eligible = new ArrayList<Promotion>();
		for (Promotion p : promotions) {
			if (p != null) {
				if ((p.getType() == type)
						|| ((type == Type.Pretrial || type == Type.Posttrial) && p
								.getType() == Type.Any)) {
					if ((type == Type.EndOfTrial)
							|| (!lastPromotionsDisplayed.contains(p.getID()))) {
						eligible.add(p);
					}
				}
			}
		}
		return eligible;
	}
}
