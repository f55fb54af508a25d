/*
 * Keeps a shared ReviewsModel holding counts of one- to five-star ratings and the reviews with
 * comments for the app in the static app field. Loading the class starts a Timer that rebuilds the
 * model almost at once and then every ten minutes. populateReviewsModel instead sets the app and
 * builds a model directly. The DAO is chosen by the app value, and failures are logged and yield
 * empty lists.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.dao.ReviewDAO;
import com.renvalor.diamondgc.entity.Review;
import com.renvalor.diamondgc.entity.ReviewsModel;
import com.renvalor.fastthread.dao.FTReviewDAO;
import com.renvalor.heaphero.dao.HHReviewDAO;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RatingsComputer {
	private static final Logger s_logger = LogManager.getLogger (HeapStatsComputer.class);
	
	/**
	 * computeReviewsModel replaces this model as a whole. It keeps its previous value when a
	 * rebuild throws.
	 */
	public static ReviewsModel reviewsModel;
	
	public static App app;
	
	private static final Timer timer;
	public static final int FREQUENCY = 600000;
	
	private static class ReviewBuilderTask extends TimerTask {
		
		@Override
		public void run() {
			computeReviewsModel();
		}
		
	}
	
	/**
	 * This method is synchronized on the class, so timer runs do not overlap. getReviewsModel
	 * itself is not synchronized.
	 */
	public static synchronized void computeReviewsModel() {
		
		try {
			reviewsModel = getReviewsModel();
		} catch (Exception e) {
			s_logger.error("Failed to compute Review Model, because of: " + ExceptionUtil.getDetails(e));
		}
	}
	
	static {
		
		timer = new Timer();
		// The first run comes after 1 ms, then every FREQUENCY ms (600000, ten minutes), on the
		// Timer's own thread.
		timer.schedule(new ReviewBuilderTask(), 1, FREQUENCY);
	}
	
	/**
	 * Sets the shared static app, which affects every instance and the timer's next rebuild.
	 */
	public void setApp(App app) {
		RatingsComputer.app = app;
	}
	
	public static ReviewsModel getReviewsModel () {
		ReviewsModel newReviewsModel = new ReviewsModel();

		List <Review> reviewsWithComment = new ArrayList<Review>();
		//Getting reviews
		List <Review> starRatingsreviews = getStarRatingReviews();
		
		// With no star ratings, comments are not loaded and the model gets an empty comment list.
		if (starRatingsreviews == null || starRatingsreviews.size() == 0) {
			newReviewsModel.setReviewsWithComment(reviewsWithComment);
			return newReviewsModel;
		}
		
		//Create a map to hold each rating count
		Map<Integer, Long> ratingsMap = new HashMap<Integer, Long>();

		// Counts reviews per rating: ratings 5, 5, 4 give 5→2 and 4→1. Only keys 1 to 5 are copied
		// into the model below.
		for (Review review : starRatingsreviews) {
			Integer key = review.getStarRating();
			Long count = ratingsMap.get(key);
			if (count == null )
				count = new Long (0);

			ratingsMap.put(key, count + 1);
		}
		Long count = ratingsMap.get(5);
		if (count != null)
			newReviewsModel.setStarRating5(count);
		
		count = ratingsMap.get(4);
		if (count != null)
			newReviewsModel.setStarRating4(count);

		count = ratingsMap.get(3);
		if (count != null)
			newReviewsModel.setStarRating3(count);

		count = ratingsMap.get(2);
		if (count != null)
			newReviewsModel.setStarRating2(count);

		count = ratingsMap.get(1);
		if (count != null)
			newReviewsModel.setStarRating1(count);

		reviewsWithComment = getReviewsWithComments();
		newReviewsModel.setReviewsWithComment(reviewsWithComment);

		return newReviewsModel;
	}

	public static List <Review> getStarRatingReviews () {
		
		List <Review> starRatingReviews = new ArrayList<Review>();
		
		try {
			// A null app makes the switch throw NullPointerException, which is caught and logged,
			// leaving the empty list. An app outside the three cases also returns it empty.
			switch (app) {
				case GC_EASY:
					starRatingReviews = new ReviewDAO().selectAllStarRatings();
					break;
				case FAST_THREAD:
					starRatingReviews = new FTReviewDAO().selectAllStarRatings();
					break;
				case HEAP_HERO:
					starRatingReviews = new HHReviewDAO().selectAllStarRatings();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			s_logger.error("Filed to get star ratings reviews - " + ExceptionUtil.getDetails(e)); 
		}
		return starRatingReviews;
	}

	public static List <Review> getReviewsWithComments () {
		List <Review> reviewsWithComment = new ArrayList<Review>();
		
		try {
			switch (app) {
				case GC_EASY:
					reviewsWithComment = new ReviewDAO().selectAllComments();
					break;
				case FAST_THREAD:
					reviewsWithComment = new FTReviewDAO().selectAllComments();
					break;
				case HEAP_HERO:
					reviewsWithComment = new HHReviewDAO().selectAllComments();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			s_logger.error("Filed to get reviews with comments - " + ExceptionUtil.getDetails(e));
		}
		return reviewsWithComment;
	}

	public ReviewsModel populateReviewsModel(App app) {
		RatingsComputer.app = app;
		return getReviewsModel();
	}

}
