-- EBS interface table that HttpClient fills through DbUtils.insertDB
CREATE SEQUENCE coupa_seq;

CREATE TABLE pru_coupa_intf_json (
    id            NUMBER,
    data_type     VARCHAR2(50),
    from_date     VARCHAR2(50),
    creation_date TIMESTAMP,
    status        NUMBER,
    json_data     CLOB
);
