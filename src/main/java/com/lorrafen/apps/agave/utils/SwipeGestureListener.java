package com.lorrafen.apps.agave.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

	public enum Direction { up, down, left, right;
		public static Direction fromAngle(double angle) {

			if(inRange(angle, 45, 135)) {
				return up;
			}

			else if(inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
				return right;
			}

			else if(inRange(angle, 225, 315)) {
				return down;
			}

			else {
				return left;
			}
		}

		private static boolean inRange(double angle, float init, float end) {
			return (angle >= init) && (angle < end);
		}

	}


	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {

		Direction d =getDirection(e1.getX(), e1.getY(), e2.getX(), e2.getY());

		switch (d){
			case left:
				return this.onSwipeLeft();
			case right:
				return this.onSwipeRight();
			case down:
				return this.onSwipeDown();
			case up:
				return this.onSwipeUp();
			default:
				return false;
		}
	}

	/**
	 * Given two points in the plane p1=(x1, y1) and p2=(x2, y2), this method
	 * returns the direction that an arrow pointing from p1 to p2 would have.
	 * @param x1 the x position of the first point
	 * @param y1 the y position of the first point
	 * @param x2 the x position of the second point
	 * @param y2 the y position of the second point
	 * @return the direction
	 * @see Direction
	 */
	public Direction getDirection(float x1, float y1, float x2, float y2){
		double angle = getAngle(x1, y1, x2, y2);

		return Direction.fromAngle(angle);
	}

	/**
	 *
	 * @param x1 the x position of the first point
	 * @param y1 the y position of the first point
	 * @param x2 the x position of the second point
	 * @param y2 the y position of the second point
	 * @return the angle between two points
	 */
	public double getAngle(float x1, float y1, float x2, float y2) {

		double rad = Math.atan2(y1-y2,x2-x1) + Math.PI;

		return (rad*180/Math.PI + 180)%360;
	}

	public abstract boolean onSwipeRight();
	public abstract boolean onSwipeLeft();
	public abstract boolean onSwipeUp();
	public abstract boolean onSwipeDown();

}
