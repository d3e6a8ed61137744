/*
 * Holds one page's data through plain getters and setters: its numeric id, its list of grid
 * elements, its grid set and its page type. It also converts a page type from text. parsePageType
 * reads the string as a decimal number and maps 1 to 14 onto the PAGETYPE constant with the same
 * code.
 */
package org.valvator.thrill;

import java.util.List;

public class PageContent {

	private int pageId;
	private List<GridElement> gridElements;
	private PAGETYPE pageType;
	private GridSet gridSet;

	public int getPageId() {
		return pageId;
	}

	public void setPageId(int pageID) {
		this.pageId = pageID;
	}

	public List<GridElement> getGridElements() {
		return gridElements;
	}

	public void setGridElements(List<GridElement> gridelements) {
		this.gridElements = gridelements;
	}

	public PAGETYPE getPageType() {
		return pageType;
	}

	public GridSet getGridSet() {
		return gridSet;
	}

	public void setGridSet(GridSet gSet) {
		this.gridSet = gSet;
	}

	public void setPageType(PAGETYPE pagetype) {
		this.pageType = pagetype;
	}

	/**
	 * For example, "7" gives CONTENT_PAGE. Any other number, such as "0" or "15", falls back to
	 * PROFILE_QUESTION_PRE_SIGNUP. Non-numeric or null text makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static PAGETYPE parsePageType(String string) {

		PAGETYPE ptype;
		int value = Integer.parseInt(string);
		switch(value) {
		case 1 : ptype = PAGETYPE.PROFILE_QUESTION_PRE_SIGNUP;
		break;
		case 2 : ptype = PAGETYPE.PROFILE_QUESTION_POST_SIGNUP;
		break;
		case 3 : ptype = PAGETYPE.SIGN_UP;
		break;
		case 4 : ptype = PAGETYPE.PASWWORD_FACEBOOK;
		break;
		case 5 : ptype = PAGETYPE.PASSWORD_EMAIL;
		break;
		case 6 : ptype = PAGETYPE.PROFILE_VIEW;
		break;
		case 7 : ptype = PAGETYPE.CONTENT_PAGE;
		break;
		case 8 : ptype = PAGETYPE.MALE_SIGNUP_A;
		break;
		case 9 : ptype = PAGETYPE.MALE_SIGNUP_B;
		break;
		case 10 : ptype = PAGETYPE.FEMALE_SIGNUP_A;
		break;
		case 11 : ptype = PAGETYPE.FEMALE_SIGNUP_B;
		break;
		case 12 : ptype = PAGETYPE.THRILLUSERSTREAM;
		break;
		case 13 : ptype = PAGETYPE.CONNECTIONS_PAGE;
		break;
		case 14 : ptype = PAGETYPE.CONNECTIONS_CHAT_PAGE;
		break;
		default : 
			ptype = PAGETYPE.PROFILE_QUESTION_PRE_SIGNUP;

		}
		return ptype;
	}

	/**
	 * Each constant's code is the number parsePageType maps to it, so a new constant needs a
	 * matching case there.
	 */
	public enum PAGETYPE
	{
		PROFILE_QUESTION_PRE_SIGNUP(1),
		PROFILE_QUESTION_POST_SIGNUP(2),
		SIGN_UP(3),
		PASWWORD_FACEBOOK(4),
		PASSWORD_EMAIL(5),
		PROFILE_VIEW(6),
		CONTENT_PAGE(7),
		MALE_SIGNUP_A(8),
		MALE_SIGNUP_B(9),
		FEMALE_SIGNUP_A(10),
		FEMALE_SIGNUP_B(11),
		THRILLUSERSTREAM(12),
		CONNECTIONS_PAGE(13),
		CONNECTIONS_CHAT_PAGE(14);
		
		
		private PAGETYPE(int code){
			this.code=code;
		}

		private int code;

		public int getCode() {
			return this.code;
		}
	}
}
