/*
 * Carries a count for one combination of period, market-and-bet type and type parameter, with
 * snake_case JSON keys for all four public fields. An instance comes from the chained builder,
 * from the four-argument constructor, or from the no-argument constructor that Jackson can use.
 * equals and hashCode cover all four fields.
 */
package com.meldafen.bets.repository.api;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BetDisplayDto {

  public static BetDisplayDtoBuilder builder() {
    return new BetDisplayDtoBuilder();
  }

  /**
   * Builder fields start at zero. build() copies the current values, so one builder can be changed
   * and built again.
   */
  public static class BetDisplayDtoBuilder {
    private short periodId;

    private short marketAndBetType;

    private float marketAndBetTypeParam;

    private int count;

    BetDisplayDtoBuilder() {
    }

    @JsonProperty("period_id")
    public BetDisplayDtoBuilder periodId(final short periodId) {
      this.periodId = periodId;
      return this;
    }

    @JsonProperty("market_and_bet_type")
    public BetDisplayDtoBuilder marketAndBetType(final short marketAndBetType) {
      this.marketAndBetType = marketAndBetType;
      return this;
    }

    @JsonProperty("market_and_bet_type_param")
    public BetDisplayDtoBuilder marketAndBetTypeParam(final float marketAndBetTypeParam) {
      this.marketAndBetTypeParam = marketAndBetTypeParam;
      return this;
    }

    @JsonProperty("count")
    public BetDisplayDtoBuilder count(final int count) {
      this.count = count;
      return this;
    }

    public BetDisplayDto build() {
      return new BetDisplayDto(periodId, marketAndBetType, marketAndBetTypeParam, count);
    }

    @Override
    public String toString() {
      return "BetDisplayDto.BetDisplayDtoBuilder(periodId=" + this.periodId + ", marketAndBetType=" + this.marketAndBetType + ", marketAndBetTypeParam=" + this.marketAndBetTypeParam + ", count=" + this.count + ")";
    }
  }

  @JsonProperty("period_id")
  public short periodId;

  @JsonProperty("market_and_bet_type")
  public short marketAndBetType;

  @JsonProperty("market_and_bet_type_param")
  public float marketAndBetTypeParam;

  @JsonProperty("count")
  public int count;

  public BetDisplayDto() {
  }

  /**
   * Arguments are stored without checks. A negative count is accepted as given.
   */
  public BetDisplayDto(final short periodId, final short marketAndBetType, final float marketAndBetTypeParam, final int count) {
    this.periodId = periodId;
    this.marketAndBetType = marketAndBetType;
    this.marketAndBetTypeParam = marketAndBetTypeParam;
    this.count = count;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof BetDisplayDto)) return false;
    final BetDisplayDto other = (BetDisplayDto) o;
    if (!other.canEqual(this)) return false;
    if (this.periodId != other.periodId) return false;
    if (this.marketAndBetType != other.marketAndBetType) return false;
    // Float.compare makes NaN equal to NaN and 0.0f unequal to -0.0f, matching floatToIntBits in
    // hashCode.
    if (Float.compare(this.marketAndBetTypeParam, other.marketAndBetTypeParam) != 0) return false;
    if (this.count != other.count) return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof BetDisplayDto;
  }

  @Override
  public int hashCode() {
    // For periodId 1, type 2, param 0.0f (whose bits are 0) and count 3, the steps are 1*59+1=60,
    // 60*59+2=3542, 3542*59+0=208978 and 208978*59+3=12329705.
    final int PRIME = 59;
    int result = 1;
    result = result * PRIME + this.periodId;
    result = result * PRIME + this.marketAndBetType;
    result = result * PRIME + Float.floatToIntBits(this.marketAndBetTypeParam);
    result = result * PRIME + this.count;
    return result;
  }

}
