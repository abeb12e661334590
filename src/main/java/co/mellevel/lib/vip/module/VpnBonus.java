package co.mellevel.lib.vip.module;

public class VpnBonus {
    /**
     * The bonus traffic that user will be got,
     * the unit represented in bytes
     */
    private long bonus_bytes;

    /**
     * The bonus timing that user will be got,
     * the unit represented in seconds
     */
    private long bonus_time;

    private long remain_bytes;

    private long remain_time;

    public VpnBonus(long bonus_bytes, long bonus_time) {
        this.bonus_bytes = bonus_bytes;
        this.bonus_time = bonus_time;
    }

    public long getBonusBytes() {
        return bonus_bytes;
    }

    public long getBonusSeconds() {
        return bonus_time;
    }

    public long getRemainBytes() {
        return remain_bytes;
    }

    public long getRemainTime() {
        return remain_time;
    }

    public void setBonusBytes(long bonusBytes) {
        this.bonus_bytes = bonusBytes;
    }

    public void setBonusSeconds(long bonusSeconds) {
        this.bonus_time = bonusSeconds;
    }
}
