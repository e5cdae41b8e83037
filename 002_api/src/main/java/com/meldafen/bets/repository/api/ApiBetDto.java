/*
 * Holds one bet record as a flat set of 28 public fields for Jackson, with snake_case JSON keys
 * set by @JsonProperty and the Java name used as the key for the five unannotated fields (version,
 * id, koef, commission, diff). An instance comes from the no-argument constructor followed by
 * field writes, from the 28-argument constructor, or from the nested builder. Each builder setter
 * stores one value and returns the builder so calls can chain, and build() hands every stored
 * value to the 28-argument constructor. equals and hashCode both cover all 28 fields, so two
 * records match only when every value is identical, including the timestamps and offset.
 */
package com.meldafen.bets.repository.api;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApiBetDto {


  /**
   * Each call returns a new builder whose fields start at Java defaults: zero for primitives and
   * null for String and Integer.
   */
  public static ApiBetDtoBuilder builder() {
    return new ApiBetDtoBuilder();
  }

  /**
   * build() reads the builder's current values each time it is called. The same builder can
   * therefore be adjusted and built again, and later setter calls do not change objects that were
   * already built, because every field is a primitive or an immutable String or Integer.
   */
  public static class ApiBetDtoBuilder {
    /**
     * This starts at 0, not at the 1 that the DTO's field initializer gives.
     * ApiBetDto.builder().build().version is 0, while new ApiBetDto().version is 1, unless
     * version(...) is called.
     */
    private byte version;

    private String id;

    private long bookmakerEventId;

    private long eventId;

    private short bookmakerId;

    private short periodId;

    private int betCombinationId;

    private float koef;

    private String directLink;

    private float commission;

    private float koefLay;

    private byte isLay;

    private float marketDepth;

    private byte diff;

    private byte isOriginal;

    private short marketAndBetType;

    private float marketAndBetTypeParam;

    private int playerId1;

    private int playerId2;

    private String currentScore;

    /**
     * homeScore and awayScore are boxed, so null stays distinct from 0. Every other numeric field
     * is primitive and cannot be left unset.
     */
    private Integer homeScore;

    private Integer awayScore;

    private byte swapTeams;

    private byte isLive;

    private long scannedAt;

    private long recordedAt;

    private long kafkaMessageOffset;

    private long koefLastModifiedAt;

    /**
     * The constructor is package-private, so code outside this package must start from
     * ApiBetDto.builder().
     */
    ApiBetDtoBuilder() {
    }

    public ApiBetDtoBuilder version(final byte version) {
      this.version = version;
      return this;
    }

    public ApiBetDtoBuilder id(final String id) {
      this.id = id;
      return this;
    }

    /**
     * The JSON names on the builder setters repeat the ones on the matching DTO fields. When a key
     * is renamed, both places have to change together.
     */
    @JsonProperty("bookmaker_event_id")
    public ApiBetDtoBuilder bookmakerEventId(final long bookmakerEventId) {
      this.bookmakerEventId = bookmakerEventId;
      return this;
    }

    @JsonProperty("event_id")
    public ApiBetDtoBuilder eventId(final long eventId) {
      this.eventId = eventId;
      return this;
    }

    @JsonProperty("bookmaker_id")
    public ApiBetDtoBuilder bookmakerId(final short bookmakerId) {
      this.bookmakerId = bookmakerId;
      return this;
    }

    @JsonProperty("period_id")
    public ApiBetDtoBuilder periodId(final short periodId) {
      this.periodId = periodId;
      return this;
    }

    @JsonProperty("bc_id")
    public ApiBetDtoBuilder betCombinationId(final int betCombinationId) {
      this.betCombinationId = betCombinationId;
      return this;
    }

    public ApiBetDtoBuilder koef(final float koef) {
      this.koef = koef;
      return this;
    }

    @JsonProperty("direct_link")
    public ApiBetDtoBuilder directLink(final String directLink) {
      this.directLink = directLink;
      return this;
    }

    public ApiBetDtoBuilder commission(final float commission) {
      this.commission = commission;
      return this;
    }

    @JsonProperty("koef_lay")
    public ApiBetDtoBuilder koefLay(final float koefLay) {
      this.koefLay = koefLay;
      return this;
    }

    @JsonProperty("is_lay")
    public ApiBetDtoBuilder isLay(final byte isLay) {
      this.isLay = isLay;
      return this;
    }

    @JsonProperty("market_depth")
    public ApiBetDtoBuilder marketDepth(final float marketDepth) {
      this.marketDepth = marketDepth;
      return this;
    }

    public ApiBetDtoBuilder diff(final byte diff) {
      this.diff = diff;
      return this;
    }

    @JsonProperty("is_original")
    public ApiBetDtoBuilder isOriginal(final byte isOriginal) {
      this.isOriginal = isOriginal;
      return this;
    }

    @JsonProperty("market_and_bet_type")
    public ApiBetDtoBuilder marketAndBetType(final short marketAndBetType) {
      this.marketAndBetType = marketAndBetType;
      return this;
    }

    @JsonProperty("market_and_bet_type_param")
    public ApiBetDtoBuilder marketAndBetTypeParam(final float marketAndBetTypeParam) {
      this.marketAndBetTypeParam = marketAndBetTypeParam;
      return this;
    }

    @JsonProperty("player1_id")
    public ApiBetDtoBuilder playerId1(final int playerId1) {
      this.playerId1 = playerId1;
      return this;
    }

    @JsonProperty("player2_id")
    public ApiBetDtoBuilder playerId2(final int playerId2) {
      this.playerId2 = playerId2;
      return this;
    }

    @JsonProperty("current_score")
    public ApiBetDtoBuilder currentScore(final String currentScore) {
      this.currentScore = currentScore;
      return this;
    }

    @JsonProperty("home_score")
    public ApiBetDtoBuilder homeScore(final Integer homeScore) {
      this.homeScore = homeScore;
      return this;
    }

    @JsonProperty("away_score")
    public ApiBetDtoBuilder awayScore(final Integer awayScore) {
      this.awayScore = awayScore;
      return this;
    }

    @JsonProperty("swap_teams")
    public ApiBetDtoBuilder swapTeams(final byte swapTeams) {
      this.swapTeams = swapTeams;
      return this;
    }

    @JsonProperty("is_live")
    public ApiBetDtoBuilder isLive(final byte isLive) {
      this.isLive = isLive;
      return this;
    }

    @JsonProperty("scanned_at")
    public ApiBetDtoBuilder scannedAt(final long scannedAt) {
      this.scannedAt = scannedAt;
      return this;
    }

    @JsonProperty("recorded_at")
    public ApiBetDtoBuilder recordedAt(final long recordedAt) {
      this.recordedAt = recordedAt;
      return this;
    }

    @JsonProperty("kafka_offset")
    public ApiBetDtoBuilder kafkaMessageOffset(final long kafkaMessageOffset) {
      this.kafkaMessageOffset = kafkaMessageOffset;
      return this;
    }

    @JsonProperty("koef_last_modified_at")
    public ApiBetDtoBuilder koefLastModifiedAt(final long koefLastModifiedAt) {
      this.koefLastModifiedAt = koefLastModifiedAt;
      return this;
    }

    /**
     * Arguments are positional and must follow the constructor's parameter order. Several
     * neighbouring parameters share a type (two longs, two shorts, several floats and bytes), so
     * swapping two of them still compiles and silently puts values in the wrong fields.
     */
    public ApiBetDto build() {
      return new ApiBetDto(version, id, bookmakerEventId, eventId, bookmakerId, periodId, betCombinationId, koef, directLink, commission, koefLay, isLay, marketDepth, diff, isOriginal, marketAndBetType, marketAndBetTypeParam, playerId1, playerId2, currentScore, homeScore, awayScore, swapTeams, isLive, scannedAt, recordedAt, kafkaMessageOffset, koefLastModifiedAt);
    }

    /**
     * Only the builder overrides toString. ApiBetDto itself keeps Object's default, so logging a
     * built DTO does not show its fields.
     */
    @Override
    public String toString() {
      return "ApiBetDto.ApiBetDtoBuilder(version=" + this.version + ", id=" + this.id + ", bookmakerEventId=" + this.bookmakerEventId + ", eventId=" + this.eventId + ", bookmakerId=" + this.bookmakerId + ", periodId=" + this.periodId + ", betCombinationId=" + this.betCombinationId + ", koef=" + this.koef + ", directLink=" + this.directLink + ", commission=" + this.commission + ", koefLay=" + this.koefLay + ", isLay=" + this.isLay + ", marketDepth=" + this.marketDepth + ", diff=" + this.diff + ", isOriginal=" + this.isOriginal + ", marketAndBetType=" + this.marketAndBetType + ", marketAndBetTypeParam=" + this.marketAndBetTypeParam + ", playerId1=" + this.playerId1 + ", playerId2=" + this.playerId2 + ", currentScore=" + this.currentScore + ", homeScore=" + this.homeScore + ", awayScore=" + this.awayScore + ", swapTeams=" + this.swapTeams + ", isLive=" + this.isLive + ", scannedAt=" + this.scannedAt + ", recordedAt=" + this.recordedAt + ", kafkaMessageOffset=" + this.kafkaMessageOffset + ", koefLastModifiedAt=" + this.koefLastModifiedAt + ")";
    }
  }

  /**
   * The initializer of 1 takes effect only through the no-argument constructor, for example when
   * Jackson creates the object and the JSON has no "version" key. The 28-argument constructor
   * always overwrites it.
   */
  public byte version = 1;

  public String id;

  @JsonProperty("bookmaker_event_id")
  public long bookmakerEventId;

  @JsonProperty("event_id")
  public long eventId;

  @JsonProperty("bookmaker_id")
  public short bookmakerId;

  @JsonProperty("period_id")
  public short periodId;

  @JsonProperty("bc_id")
  public int betCombinationId;

  public float koef;

  @JsonProperty("direct_link")
  public String directLink;

  public float commission;

  @JsonProperty("koef_lay")
  public float koefLay;

  /**
   * isLay, isOriginal, swapTeams and isLive are bytes rather than booleans. Any byte value from
   * -128 to 127 is stored as given, with no check limiting it to 0 or 1.
   */
  @JsonProperty("is_lay")
  public byte isLay;

  @JsonProperty("market_depth")
  public float marketDepth;

  public byte diff;

  @JsonProperty("is_original")
  public byte isOriginal;

  @JsonProperty("market_and_bet_type")
  public short marketAndBetType;

  @JsonProperty("market_and_bet_type_param")
  public float marketAndBetTypeParam;

  @JsonProperty("player1_id")
  public int playerId1;

  @JsonProperty("player2_id")
  public int playerId2;

  @JsonProperty("current_score")
  public String currentScore;

  @JsonProperty("home_score")
  public Integer homeScore;

  @JsonProperty("away_score")
  public Integer awayScore;

  @JsonProperty("swap_teams")
  public byte swapTeams;

  @JsonProperty("is_live")
  public byte isLive;

  @JsonProperty("scanned_at")
  public long scannedAt;

  @JsonProperty("recorded_at")
  public long recordedAt;

  /**
   * The JSON key "kafka_offset" differs from the Java name, so code reading the JSON must use the
   * key, not kafkaMessageOffset.
   */
  @JsonProperty("kafka_offset")
  public long kafkaMessageOffset;

  @JsonProperty("koef_last_modified_at")
  public long koefLastModifiedAt;

  /**
   * Gives Jackson a constructor with no arguments to create the object before filling the public
   * fields from the JSON keys.
   */
  public ApiBetDto() {
  }

  /**
   * Each argument goes straight into its field with no validation. Null is accepted for id,
   * directLink, currentScore, homeScore and awayScore.
   */
  public ApiBetDto(final byte version, final String id, final long bookmakerEventId, final long eventId, final short bookmakerId, final short periodId, final int betCombinationId, final float koef, final String directLink, final float commission, final float koefLay, final byte isLay, final float marketDepth, final byte diff, final byte isOriginal, final short marketAndBetType, final float marketAndBetTypeParam, final int playerId1, final int playerId2, final String currentScore, final Integer homeScore, final Integer awayScore, final byte swapTeams, final byte isLive, final long scannedAt, final long recordedAt, final long kafkaMessageOffset, final long koefLastModifiedAt) {
    this.version = version;
    this.id = id;
    this.bookmakerEventId = bookmakerEventId;
    this.eventId = eventId;
    this.bookmakerId = bookmakerId;
    this.periodId = periodId;
    this.betCombinationId = betCombinationId;
    this.koef = koef;
    this.directLink = directLink;
    this.commission = commission;
    this.koefLay = koefLay;
    this.isLay = isLay;
    this.marketDepth = marketDepth;
    this.diff = diff;
    this.isOriginal = isOriginal;
    this.marketAndBetType = marketAndBetType;
    this.marketAndBetTypeParam = marketAndBetTypeParam;
    this.playerId1 = playerId1;
    this.playerId2 = playerId2;
    this.currentScore = currentScore;
    this.homeScore = homeScore;
    this.awayScore = awayScore;
    this.swapTeams = swapTeams;
    this.isLive = isLive;
    this.scannedAt = scannedAt;
    this.recordedAt = recordedAt;
    this.kafkaMessageOffset = kafkaMessageOffset;
    this.koefLastModifiedAt = koefLastModifiedAt;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof ApiBetDto)) return false;
    final ApiBetDto other = (ApiBetDto) o;
    // Asking the other object's canEqual keeps equals symmetric if a subclass overrides canEqual.
    // Such a subclass refuses to equal a plain ApiBetDto in either direction.
    if (!other.canEqual(this)) return false;
    if (this.version != other.version) return false;
    final Object this$id = this.id;
    final Object other$id = other.id;
    if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
    if (this.bookmakerEventId != other.bookmakerEventId) return false;
    if (this.eventId != other.eventId) return false;
    if (this.bookmakerId != other.bookmakerId) return false;
    if (this.periodId != other.periodId) return false;
    if (this.betCombinationId != other.betCombinationId) return false;
    // Float.compare treats two NaN values as equal and 0.0f as different from -0.0f. This matches
    // the floatToIntBits used in hashCode, so objects that are equal always hash alike.
    if (Float.compare(this.koef, other.koef) != 0) return false;
    final Object this$directLink = this.directLink;
    final Object other$directLink = other.directLink;
    if (this$directLink == null ? other$directLink != null : !this$directLink.equals(other$directLink))
      return false;
    if (Float.compare(this.commission, other.commission) != 0) return false;
    if (Float.compare(this.koefLay, other.koefLay) != 0) return false;
    if (this.isLay != other.isLay) return false;
    if (Float.compare(this.marketDepth, other.marketDepth) != 0) return false;
    if (this.diff != other.diff) return false;
    if (this.isOriginal != other.isOriginal) return false;
    if (this.marketAndBetType != other.marketAndBetType) return false;
    if (Float.compare(this.marketAndBetTypeParam, other.marketAndBetTypeParam) != 0) return false;
    if (this.playerId1 != other.playerId1) return false;
    if (this.playerId2 != other.playerId2) return false;
    final Object this$currentScore = this.currentScore;
    final Object other$currentScore = other.currentScore;
    if (this$currentScore == null ? other$currentScore != null : !this$currentScore.equals(other$currentScore))
      return false;
    final Object this$homeScore = this.homeScore;
    final Object other$homeScore = other.homeScore;
    // This comparison is null-safe: two nulls are equal, but a null homeScore is not equal to a
    // homeScore of 0.
    if (this$homeScore == null ? other$homeScore != null : !this$homeScore.equals(other$homeScore)) return false;
    final Object this$awayScore = this.awayScore;
    final Object other$awayScore = other.awayScore;
    if (this$awayScore == null ? other$awayScore != null : !this$awayScore.equals(other$awayScore)) return false;
    if (this.swapTeams != other.swapTeams) return false;
    if (this.isLive != other.isLive) return false;
    // The timestamps and offset take part in equality, so two records that agree on every bet
    // field but were scanned or recorded at different times are not equal.
    if (this.scannedAt != other.scannedAt) return false;
    if (this.recordedAt != other.recordedAt) return false;
    if (this.kafkaMessageOffset != other.kafkaMessageOffset) return false;
    if (this.koefLastModifiedAt != other.koefLastModifiedAt) return false;
    return true;
  }

  /**
   * A subclass that adds fields should override this so that it never compares equal to a plain
   * ApiBetDto.
   */
  protected boolean canEqual(final Object other) {
    return other instanceof ApiBetDto;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 59 and adds one field's hash. A null reference field adds 43 instead
    // of its hashCode, so null and a value whose hash is 0 still mix differently.
    final int PRIME = 59;
    int result = 1;
    result = result * PRIME + this.version;
    final Object $id = this.id;
    result = result * PRIME + ($id == null ? 43 : $id.hashCode());
    final long $bookmakerEventId = this.bookmakerEventId;
    // A long is folded into an int by XOR-ing its high 32 bits with its low 32 bits. For example,
    // 0x0000000100000001 gives 1 ^ 1, so it contributes 0.
    result = result * PRIME + (int) ($bookmakerEventId >>> 32 ^ $bookmakerEventId);
    final long $eventId = this.eventId;
    result = result * PRIME + (int) ($eventId >>> 32 ^ $eventId);
    result = result * PRIME + this.bookmakerId;
    result = result * PRIME + this.periodId;
    result = result * PRIME + this.betCombinationId;
    // The raw bit pattern is used, so 0.0f and -0.0f hash differently, just as Float.compare tells
    // them apart in equals.
    result = result * PRIME + Float.floatToIntBits(this.koef);
    final Object $directLink = this.directLink;
    result = result * PRIME + ($directLink == null ? 43 : $directLink.hashCode());
    result = result * PRIME + Float.floatToIntBits(this.commission);
    result = result * PRIME + Float.floatToIntBits(this.koefLay);
    result = result * PRIME + this.isLay;
    result = result * PRIME + Float.floatToIntBits(this.marketDepth);
    result = result * PRIME + this.diff;
    result = result * PRIME + this.isOriginal;
    result = result * PRIME + this.marketAndBetType;
    result = result * PRIME + Float.floatToIntBits(this.marketAndBetTypeParam);
    result = result * PRIME + this.playerId1;
    result = result * PRIME + this.playerId2;
    final Object $currentScore = this.currentScore;
    result = result * PRIME + ($currentScore == null ? 43 : $currentScore.hashCode());
    final Object $homeScore = this.homeScore;
    result = result * PRIME + ($homeScore == null ? 43 : $homeScore.hashCode());
    final Object $awayScore = this.awayScore;
    result = result * PRIME + ($awayScore == null ? 43 : $awayScore.hashCode());
    result = result * PRIME + this.swapTeams;
    result = result * PRIME + this.isLive;
    final long $scannedAt = this.scannedAt;
    result = result * PRIME + (int) ($scannedAt >>> 32 ^ $scannedAt);
    final long $recordedAt = this.recordedAt;
    result = result * PRIME + (int) ($recordedAt >>> 32 ^ $recordedAt);
    final long $kafkaMessageOffset = this.kafkaMessageOffset;
    result = result * PRIME + (int) ($kafkaMessageOffset >>> 32 ^ $kafkaMessageOffset);
    final long $koefLastModifiedAt = this.koefLastModifiedAt;
    result = result * PRIME + (int) ($koefLastModifiedAt >>> 32 ^ $koefLastModifiedAt);
    // The multiplications overflow and wrap around without error. That is expected: only equal
    // objects need equal hashes, and distinct objects may collide.
    return result;
  }

}
