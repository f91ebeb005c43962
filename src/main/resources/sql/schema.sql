-- The tables and columns that the product's own SQL names (kd.bos.db.DB calls).
create table t_tbo_plinfo (
    fid bigint primary key,
    fbillno varchar(50),
    ftradebillid bigint,
    ftradetypeid bigint,
    fbizrecordid bigint,
    fbizop varchar(50),
    fsrcbizbillid bigint,
    fswapdir varchar(20),
    fcreatetime timestamp,
    fmodifytime timestamp
);
create table t_tbo_plinfo_e (
    fid bigint primary key,
    fsellcurrencyid bigint,
    fsellamount decimal(23, 10),
    fbuycurrencyid bigint,
    fbuyamount decimal(23, 10),
    fstandardcurrencyid bigint,
    famount decimal(23, 10),
    fexrate decimal(23, 10),
    fupdatedate timestamp,
    fbizrestamt decimal(23, 10),
    fplcalcmethod varchar(50),
    foptiontype varchar(50),
    fpremiumcurrencyid bigint,
    fpremium decimal(23, 10)
);
create table t_tm_trade (
    fid bigint primary key,
    fcurrencyid bigint,
    famount decimal(23, 10),
    ftradedirect varchar(20)
);
create table t_tm_trade_f (
    fid bigint primary key,
    fsellcurrencyid bigint,
    fsellamount decimal(23, 10),
    ffxquote varchar(50),
    fpair varchar(50),
    fspotrate decimal(23, 10),
    fforwrate decimal(23, 10),
    fbuycurrency_far bigint,
    fbuyamount_far decimal(23, 10)
);
create table t_tm_trade_o (
    fid bigint primary key,
    fexchangerate decimal(23, 10),
    foptiontype varchar(50),
    fpremcurrencyid bigint,
    fpremium decimal(23, 10)
);
create table t_tm_bizrecord (
    fid bigint primary key,
    frestamt decimal(23, 10),
    fexrate decimal(23, 10)
);
create table t_tm_businessbill (
    fid bigint primary key,
    fbizamt1 decimal(23, 10),
    fexratedey decimal(23, 10)
);
create table t_tm_settlement_set_org (
    fid bigint,
    fbasedataid bigint
);
create table t_bd_currency (
    fid bigint primary key,
    famtprecision int
);
create table t_bas_deployinfoentry (
    fentryid bigint primary key,
    fappid varchar(50)
);
create table t_bas_deployinfodetail (
    fentryid bigint,
    ffilename varchar(200)
);
