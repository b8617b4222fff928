/*
 * Holds ready-made Comparator constants for the model types, one per sort rule. Each rule orders
 * by one field: an order, rank or id number, a name or company compared case-insensitively, a
 * date, a distance, an inventory count or a points value. Most rules sort ascending, and a fixed
 * set swap their arguments to sort descending. The constants share no state. The only link between
 * them is that both inventory rules fall back to RewardNameAZComparator when neither reward is in
 * stock.
 */
package com.peldaria.qummute.model;

import java.util.Comparator;
import java.util.Date;

public class Comparators
{
	/**
	 * The result's sign is the sign of lhs order minus rhs order, so lower order values come
	 * first; orders 2 and 5 give -3, putting the order-2 reason ahead.
	 */
	static Comparator<DeleteReason> DeleteReasonOrderComparator = new Comparator<DeleteReason>()
	{
		@Override
		public int compare(DeleteReason lhs, DeleteReason rhs)
		{
			int difference = lhs.getOrder() - rhs.getOrder();
			return difference;
		}
	};
	
	/**
	 * Same ascending order-field rule as for delete reasons, here for FAQ entries.
	 */
	static Comparator<FAQ> FAQOrderComparator = new Comparator<FAQ>()
	{
		@Override
		public int compare(FAQ lhs, FAQ rhs)
		{
			int difference = lhs.getOrder() - rhs.getOrder();
			return difference;
		}
	};

    static Comparator<HelpTopic> HelpTopicOrderComparator = new Comparator<HelpTopic>()
    {
        @Override
        public int compare(HelpTopic lhs, HelpTopic rhs) {
            return lhs.getOrder() - rhs.getOrder();
        }
    };

	/**
	 * Earliest holiday first; getDate must be non-null on both sides, since Date.compareTo
	 * dereferences both dates.
	 */
	static Comparator<Holiday> HolidayDateComparator = new Comparator<Holiday>()
	{
		@Override
		public int compare(Holiday lhs, Holiday rhs)
		{
			return lhs.getDate().compareTo(rhs.getDate());
		}
	};
	
	/**
	 * Lowercasing both names first makes "apple" sort before "Banana". Plain String.compareTo
	 * would put every uppercase letter ahead of every lowercase one. Names must be non-null.
	 */
	static Comparator<Language> LanguageNameComparator = new Comparator<Language>()
	{
		@Override
		public int compare(Language lhs, Language rhs)
		{
			return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
		}
	};
	
	static Comparator<Location> LocationNameComparator = new Comparator<Location>()
	{
		@Override
		public int compare(Location lhs, Location rhs)
		{
			return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
		}
	};
	
	/**
	 * Sorts by the text held inside each location's nested address object, so both the address
	 * object and its text must be non-null.
	 */
	static Comparator<Location> LocationAddressComparator = new Comparator<Location>()
	{
		@Override
		public int compare(Location lhs, Location rhs)
		{
			return lhs.getAddress().getAddress().toLowerCase().compareTo(rhs.getAddress().getAddress().toLowerCase());
		}
	};
	
	static Comparator<Match> MatchDistanceComparator = new Comparator<Match>()
	{
		@Override
		public int compare(Match lhs, Match rhs)
		{
			// Double.compare puts the smaller distance first and still gives a non-zero int for
			// fractional gaps. For distances 0.3 and 0.7, the difference -0.4 cast to int would be
			// 0 and wrongly report equality.
			return Double.compare(lhs.getDistance(), rhs.getDistance());
		}
	};
	
	static Comparator<Match> MatchNameComparator = new Comparator<Match>()
	{
		@Override
		public int compare(Match lhs, Match rhs)
		{
			return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
		}
	};
	
	static Comparator<Member> MemberNameComparator = new Comparator<Member>()
	{
		@Override
		public int compare(Member lhs, Member rhs)
		{
			// First and last names are joined without a separator, so the comparison runs across
			// the join: "ann"+"lee" becomes "annlee", which sorts after "anne" because 'l' is
			// greater than 'e'.
			String lhsFullName = lhs.getFirstName().toLowerCase()+lhs.getLastName().toLowerCase();
			String rhsFullName = rhs.getFirstName().toLowerCase()+rhs.getLastName().toLowerCase();
			return lhsFullName.compareTo(rhsFullName);
		}
	};
	
	static Comparator<Message> MessageSentDateComparator = new Comparator<Message>()
	{
		@Override
		public int compare(Message lhs, Message rhs)
		{
			// Oldest sent message first.
			return lhs.getSentDate().compareTo(rhs.getSentDate());
		}
	};
	
	static Comparator<OrganizationSubgroup> OrganizationSubgroupComparator = new Comparator<OrganizationSubgroup>()
	{
		@Override
		public int compare(OrganizationSubgroup lhs, OrganizationSubgroup rhs)
		{
			return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
		}
	};

    static Comparator<OrganizationAffiliation> OrganizationAffiliationComparator = new Comparator<OrganizationAffiliation>()
    {
        @Override
        public int compare(OrganizationAffiliation lhs, OrganizationAffiliation rhs) {
            return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
        }
    };
	
	/**
	 * Typed as Object so that a single list mixing TripListing and PointsAward entries can be
	 * sorted by their dates.
	 */
	static Comparator<Object> PointsAwardedDateComparator = new Comparator<Object>()
	{
		@Override
		public int compare(Object lhs, Object rhs)
		{
			Date lhsDate = null;
			Date rhsDate = null;
			if (lhs instanceof TripListing)
			{
				TripListing data = (TripListing)lhs;
				lhsDate = data.getDate();
			}
			else if (lhs instanceof PointsAward)
			{
				PointsAward data = (PointsAward)lhs;
				lhsDate = data.getDate();
			}
			if (rhs instanceof TripListing)
			{
				TripListing data = (TripListing)rhs;
				rhsDate = data.getDate();
			}
			else if (rhs instanceof PointsAward)
			{
				PointsAward data = (PointsAward)rhs;
				rhsDate = data.getDate();
			}
			// If either item is of another type or has a null date, the pair is reported as equal
			// (0) rather than throwing.
			if (lhsDate != null && rhsDate != null)
			{
				// Arguments are swapped, so later dates come first and the newest entry is at the
				// top.
				return rhsDate.compareTo(lhsDate);
			}
			else
			{
				
				return 0;
			}
		}
	};
	
	static Comparator<PollResponse> PollResponseOrderComparator = new Comparator<PollResponse>()
	{
		@Override
		public int compare(PollResponse lhs, PollResponse rhs)
		{
			int difference = lhs.getOrder() - rhs.getOrder();
			return difference;
		}
	};
	
	static Comparator<Redemption> RedemptionDateComparator = new Comparator<Redemption>()
	{
		@Override
		public int compare(Redemption lhs, Redemption rhs)
		{
			Date lhsDate = lhs.getRedemptionDate();
			Date rhsDate = rhs.getRedemptionDate();
			
			// Swapped arguments put the most recent redemption first; both redemption dates must
			// be non-null.
			return rhsDate.compareTo(lhsDate);
		}
	};
	
	/**
	 * This and the next two rules all sort nearest first, each measured from a different point:
	 * the user, home, or the organization.
	 */
	static Comparator<Reward> RewardDistanceComparator = new Comparator<Reward>()
	{
		@Override
		public int compare(Reward lhs, Reward rhs)
		{
			return Double.compare(lhs.getDistanceFromUser(), rhs.getDistanceFromUser());
		}
	};
	
	static Comparator<Reward> RewardDistanceHomeComparator = new Comparator<Reward>()
	{
		@Override
		public int compare(Reward lhs, Reward rhs)
		{
			return Double.compare(lhs.getDistanceFromHome(), rhs.getDistanceFromHome());
		}
	};
	
	static Comparator<Reward> RewardDistanceOrgComparator = new Comparator<Reward>()
	{
		@Override
		public int compare(Reward lhs, Reward rhs)
		{
			return Double.compare(lhs.getDistanceFromOrg(), rhs.getDistanceFromOrg());
		}
	};
	
	static Comparator<Reward> RewardExpirationComparator = new Comparator<Reward>()
	{
		@Override
		public int compare(Reward lhs, Reward rhs)
		{
			// Reward ending soonest comes first.
			return lhs.getEndDate().compareTo(rhs.getEndDate());
		}
	};
	
	static Comparator<Reward> RewardIdComparator = new Comparator<Reward>()
	{
		@Override
		public int compare(Reward lhs, Reward rhs)
		{
			// Ascending reward id by subtraction; ids 7 and 3 give 4, so id 3 comes first.
			return lhs.getRewardId() - rhs.getRewardId();
		}
	};
	
	static Comparator<Reward> RewardInventoryHighLowComparator = new Comparator<Reward>()
	{
		@Override
		public int compare(Reward lhs, Reward rhs)
		{
			// In-stock rewards (inventory above zero) sort by inventory descending. With
			// inventories 10 and 4, this returns 4 - 10 = -6, so 10 comes first. Zero or negative
			// inventory counts as out of stock, and those rewards always go after in-stock ones.
			if (lhs.getInventory() > 0 && rhs.getInventory() > 0)
			{
				return rhs.getInventory() - lhs.getInventory();
			}
			else if (lhs.getInventory() <= 0 && rhs.getInventory() <= 0)
			{
				// RewardNameAZComparator is declared further down. It is read only when compare
				// runs, and static initialization has assigned it by then.
				return RewardNameAZComparator.compare(lhs, rhs);
			}
			else if (lhs.getInventory() <= 0)
			{
				// Only lhs is out of stock, so it goes after rhs; the final branch is the mirror
				// case.
				return 1;
			}
			else
			{
				return -1;
			}
		}
	};
	
	static Comparator<Reward> RewardInventoryLowHighComparator = new Comparator<Reward>()
	{
		@Override
		public int compare(Reward lhs, Reward rhs)
		{
			// Same grouping as the high-to-low rule, but in-stock rewards ascend, so inventory 4
			// precedes 10. Out-of-stock rewards are still last, ordered by name A to Z.
			if (lhs.getInventory() > 0 && rhs.getInventory() > 0)
			{
				return lhs.getInventory() - rhs.getInventory();
			}
			else if (lhs.getInventory() <= 0 && rhs.getInventory() <= 0)
			{
				return RewardNameAZComparator.compare(lhs, rhs);
			}
			else if (lhs.getInventory() <= 0)
			{
				return 1;
			}
			else
			{
				return -1;
			}
		}
	};
	
	static Comparator<Reward> RewardNameAZComparator = new Comparator<Reward>()
	{
		@Override
		public int compare(Reward lhs, Reward rhs)
		{
			return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
		}
	};
	
	static Comparator<Reward> RewardNameZAComparator = new Comparator<Reward>()
	{
		@Override
		public int compare(Reward lhs, Reward rhs)
		{
			String lhsString = lhs.getName().toLowerCase();
			String rhsString = rhs.getName().toLowerCase();
			// Swapped arguments turn the case-insensitive name order into Z to A.
			return rhsString.compareTo(lhsString);
		}
	};

	static Comparator<Reward> RewardCompanyAZComparator = new Comparator<Reward>()
	{
		@Override
		public int compare(Reward lhs, Reward rhs)
		{
			// Company names A to Z, ignoring case; the company name must be non-null.
			return lhs.getRewardCompany().toLowerCase().compareTo(rhs.getRewardCompany().toLowerCase());
		}
	};
	
	static Comparator<Reward> RewardCompanyZAComparator = new Comparator<Reward>()
	{
		@Override
		public int compare(Reward lhs, Reward rhs)
		{
			String lhsString = lhs.getRewardCompany().toLowerCase();
			String rhsString = rhs.getRewardCompany().toLowerCase();
			// Swapped arguments give company names Z to A.
			return rhsString.compareTo(lhsString);
		}
	};
	
	static Comparator<Reward> RewardNewestComparator = new Comparator<Reward>()
	{
		@Override
		public int compare(Reward lhs, Reward rhs)
		{
			Date lhsDate = lhs.getStartDate();
			Date rhsDate = rhs.getStartDate();
			// Latest start date first.
			return rhsDate.compareTo(lhsDate);
		}
	};

	static Comparator<Reward> RewardOldestComparator = new Comparator<Reward>()
	{
		@Override
		public int compare(Reward lhs, Reward rhs)
		{
			Date lhsDate = lhs.getStartDate();
			Date rhsDate = rhs.getStartDate();
			// Earliest start date first.
			return lhsDate.compareTo(rhsDate);
		}
	};
	
	static Comparator<Reward> RewardPopularityComparator = new Comparator<Reward>()
	{
		@Override
		public int compare(Reward lhs, Reward rhs)
		{
			// Most redemptions first: 50 and 20 give 20 - 50 = -30, so the 50-redemption reward
			// leads.
			return rhs.getRedemptions() - lhs.getRedemptions();
		}
	};
	
	static Comparator<Reward> RewardPointsLowHighComparator = new Comparator<Reward>()
	{
		@Override
		public int compare(Reward lhs, Reward rhs)
		{
			// Fewest points first; the next rule swaps the subtraction for most points first.
			return lhs.getPoints() - rhs.getPoints();
		}
	};
	
	static Comparator<Reward> RewardPointsHighLowComparator = new Comparator<Reward>()
	{
		@Override
		public int compare(Reward lhs, Reward rhs)
		{
			return rhs.getPoints() - lhs.getPoints();
		}
	};
	
	static Comparator<RewardCategory> RewardCategoryNameComparator = new Comparator<RewardCategory>()
	{
		@Override
		public int compare(RewardCategory lhs, RewardCategory rhs)
		{
			return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
		}
	};
	
	static Comparator<SocialNetwork> SocialNetworkNameComparator = new Comparator<SocialNetwork>()
	{
		@Override
		public int compare(SocialNetwork lhs, SocialNetwork rhs)
		{
			return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
		}
	};
	
	static Comparator<SpecialEventRaceCriterion> SpecialEventRaceCriterionNameComparator = new Comparator<SpecialEventRaceCriterion>()
	{
		@Override
		public int compare(SpecialEventRaceCriterion lhs, SpecialEventRaceCriterion rhs)
		{
			return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
		}
	};
	
	/**
	 * The only public constant here; the others are package-private. Higher type values come
	 * first: types 1 and 3 give 3 - 1 = 2, so the type-3 criterion leads.
	 */
	public static Comparator<SpecialEventRaceCriterion> SpecialEventRaceCriterionTypeComparator = new Comparator<SpecialEventRaceCriterion>()
	{
		@Override
		public int compare(SpecialEventRaceCriterion lhs, SpecialEventRaceCriterion rhs)
		{
			int lhsType = lhs.getType();
			int rhsType = rhs.getType();
			return rhsType - lhsType;
		}
	};
	
	static Comparator<SpecialEventResult> SpecialEventResultOrderComparator = new Comparator<SpecialEventResult>()
	{
		@Override
		public int compare(SpecialEventResult lhs, SpecialEventResult rhs)
		{
			// Ascending result order, same subtraction rule as the other order comparators.
			int difference = lhs.getOrder() - rhs.getOrder();
			return difference;
		}
	};
	
	static Comparator<TransportationOption> TransportationOptionsNameComparator = new Comparator<TransportationOption>()
	{
		@Override
		public int compare(TransportationOption lhs, TransportationOption rhs)
		{
			return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
		}
	};
	
	static Comparator<TransportationOption> TransportationOptionsRankComparator = new Comparator<TransportationOption>()
	{
		@Override
		public int compare(TransportationOption lhs, TransportationOption rhs)
		{
			// Lower rank comes first; ranks 1 and 4 give -3.
			return lhs.getRank() - rhs.getRank();
		}
	};
	
	static Comparator<TripListing> TripListingDateComparator = new Comparator<TripListing>()
	{
		@Override
		public int compare(TripListing lhs, TripListing rhs)
		{
			Date lhsDate = lhs.getDate();
			Date rhsDate = rhs.getDate();
			// Swapped arguments put the newest trip first, matching the descending rule that
			// PointsAwardedDateComparator uses for mixed lists.
			return rhsDate.compareTo(lhsDate);
		}
	};
	
	static Comparator<TripProfile> TripProfileNameComparator = new Comparator<TripProfile>()
	{
		@Override
		public int compare(TripProfile lhs, TripProfile rhs)
		{
			return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
		}
	};
	
	static Comparator<TripProfileListing> TripProfileListingNameComparator = new Comparator<TripProfileListing>()
	{
		@Override
		public int compare(TripProfileListing lhs, TripProfileListing rhs)
		{
			return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
		}
	};
	
	static Comparator<Vehicle> VehicleNameComparator = new Comparator<Vehicle>()
	{
		@Override
		public int compare(Vehicle lhs, Vehicle rhs)
		{
			return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
		}
	};
}
