package jp.co.evbelio.wol.resource;

//ダミー
public class Dummy {
}
